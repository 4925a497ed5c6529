/*
 * Click handler for a card button that also dismisses the DirectionDialog the card keeps in its
 * dialog. With classId 0, the optional onButton runs and the dialog always closes. With
 * any other value, onButton must be present and return a Boolean, and the dialog closes only when
 * it returns true.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class VitaBridgeDialogsDismissClickListener implements View.OnClickListener {
    public final byte classId;
    public final Function0 onButton;
    public final VitaBridgeDialogs.Builder card;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                Function0 onButton2 = this.onButton;
                if (onButton2 != null) {
                    onButton2.invoke();
                }
                // The card keeps its dialog in dialog.
                VitaBridgeDialogs.DirectionDialog dialog = this.card.getDialog();
                dialog.dismiss();
                break;
            default:
                Function0 onButton1 = this.onButton;
                // A false result leaves the dialog open with its contents unchanged.
                if (((Boolean) onButton1.invoke()).booleanValue()) {
                    VitaBridgeDialogs.DirectionDialog dialog2 = this.card.getDialog();
                    dialog2.dismiss();
                    break;
                }
                break;
        }
    }

    public VitaBridgeDialogsDismissClickListener(Function0 function0, VitaBridgeDialogs.Builder card, byte b) {
        this.classId = b;
        this.onButton = function0;
        this.card = card;
    }
}
