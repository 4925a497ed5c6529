/*
 * Text watcher attached to each input field of a card, reacting once an edit is done. With
 * validateWhileTyping, it re-runs the card's validity check over all fields and the positive
 * button, passing showErrorWhenEmpty along. Otherwise it only clears this field's error, so a
 * message shown earlier disappears as soon as the text changes.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;

public final class VitaBridgeDialogsInputWatcher implements TextWatcher {
    public final boolean validateWhileTyping;
    public final VitaBridgeDialogs.Field field;
    public final ArrayList<VitaBridgeDialogs.Field> fields;
    public final Button positive;
    public final boolean showErrorWhenEmpty;

    /**
     * Only the after-change callback is used; these two stay empty.
     */
    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public VitaBridgeDialogsInputWatcher(boolean validateWhileTyping,
            VitaBridgeDialogs.Field field, ArrayList<VitaBridgeDialogs.Field> fields, AppCompatButton positive,
            boolean showErrorWhenEmpty) {
        this.validateWhileTyping = validateWhileTyping;
        this.field = field;
        this.fields = fields;
        this.positive = positive;
        this.showErrorWhenEmpty = showErrorWhenEmpty;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        if (this.validateWhileTyping) {
            VitaBridgeDialogs.Builder.refreshValidity(this.fields, this.positive, this.showErrorWhenEmpty);
        } else {
            this.field.showError(null);
        }
    }
}
