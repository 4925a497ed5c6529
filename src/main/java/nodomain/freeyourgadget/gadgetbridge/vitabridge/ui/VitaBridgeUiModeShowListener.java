/*
 * Configures a dialog once it is shown, choosing by classId between two unrelated setups that
 * share the dialog and payload fields. The casts in each branch must match the types passed at
 * construction, or onShow throws ClassCastException.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar$$ExternalSyntheticLambda0;

import androidx.core.view.WindowCompat;

import nodomain.freeyourgadget.gadgetbridge.activities.debug.preferences.DebugPreferenceEditDialog;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Shared show listener: 0 = edge-to-edge, fully expanded bottom sheet;
 * any other id = debug preference edit dialog's positive button.
 */
public final class VitaBridgeUiModeShowListener implements DialogInterface.OnShowListener {
    public final byte classId;
    public final AppCompatDialog dialog;
    public final Object payload;

    public VitaBridgeUiModeShowListener(AppCompatDialog dialog, Object payload, byte classId) {
        this.classId = classId;
        this.dialog = dialog;
        this.payload = payload;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.classId) {
            // The sheet's root view arrives as payload.
            case 0: {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) this.dialog;
                View root = (View) this.payload;
                Window window = sheetDialog.getWindow();
                if (window != null) {
                    // Runs only when the dialog has a window; the sheet adjustments below do not
                    // depend on it.
                    WindowCompat.setDecorFitsSystemWindows(window, false);
                }
                // design_bottom_sheet is the Material container inside BottomSheetDialog. If it is
                // not found, the sheet changes are skipped, but insets are still requested.
                ViewGroup sheet = (ViewGroup) sheetDialog.findViewById(R.id.design_bottom_sheet);
                if (sheet != null) {
                    sheet.setClipChildren(true);
                    sheet.setBackgroundColor(Color.TRANSPARENT);
                    // Clears only the bottom padding and keeps the other three sides as they were.
                    sheet.setPadding(sheet.getPaddingLeft(), sheet.getPaddingTop(), sheet.getPaddingRight(), 0);
                    BottomSheetBehavior<ViewGroup> behavior = BottomSheetBehavior.from(sheet);
                    behavior.setFitToContents(true);
                    // With collapsing skipped and the state set to expanded, the sheet opens at
                    // full content height, and a downward drag hides it instead of stopping at a
                    // collapsed height.
                    behavior.setSkipCollapsed(true);
                    behavior.setGestureInsetBottomIgnored(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                // Requested last, so the root receives insets after the window and sheet have been
                // changed.
                root.requestApplyInsets();
                return;
            }
            default: {
                AlertDialog alertDialog = (AlertDialog) this.dialog;
                DebugPreferenceEditDialog editDialog = (DebugPreferenceEditDialog) this.payload;
                // The button exists only once the dialog is shown. Setting its listener here
                // replaces AlertDialog's default handler, which would otherwise dismiss the dialog
                // on every click.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new Snackbar$$ExternalSyntheticLambda0(editDialog, alertDialog, (byte) 12));
            }
        }
    }
}
