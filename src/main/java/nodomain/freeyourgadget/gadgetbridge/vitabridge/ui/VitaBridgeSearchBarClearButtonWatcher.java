/*
 * Text watcher that shows the given clear button while the field holds text and hides it when the
 * field is empty; classId chooses how it is hidden.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

public final class VitaBridgeSearchBarClearButtonWatcher implements TextWatcher {
    /**
     * Only 0 is singled out; every other byte value takes the INVISIBLE branch.
     */
    public final byte classId;
    public final AppCompatImageButton clearButton;

    public VitaBridgeSearchBarClearButtonWatcher(AppCompatImageButton clearButton,
                                                                     byte classId) {
        this.classId = classId;
        this.clearButton = clearButton;
    }

    /**
     * Runs after every edit, including programmatic setText. The button's state before the first
     * edit is left to whoever set it up.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Variant 0 hides the button with GONE when the text is empty, any other with INVISIBLE.
        switch (classId) {
            case 0:
                // GONE gives up the button's space, so neighbouring views shift. INVISIBLE keeps
                // the space, so the layout does not move as text appears.
                clearButton.setVisibility(editable == null || editable.length() == 0 ? View.GONE : View.VISIBLE);
                return;
            default:
                clearButton.setVisibility(editable == null || editable.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                return;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
