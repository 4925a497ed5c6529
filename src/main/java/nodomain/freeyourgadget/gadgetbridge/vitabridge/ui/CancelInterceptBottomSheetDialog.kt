/*
 * Lets a caller veto cancellation of a bottom-sheet dialog, such as a back press or an outside
 * tap, by asking a callback first. When the callback returns true, the dialog stays open.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * BottomSheetDialog variant that routes cancel requests through [onCancelIntercept] first.
 * If the callback returns true, the cancel is consumed: a hidden sheet is expanded again
 * and the dialog stays alive. Otherwise, fall through to the default cancel.
 */
class CancelInterceptBottomSheetDialog(
    context: Context,
    private val onCancelIntercept: () -> Boolean,
) : BottomSheetDialog(context) {
    override fun cancel() {
        if (onCancelIntercept()) {
            // Swiping the sheet down also ends in cancel, so a vetoed swipe expands the sheet
            // again instead of leaving the dialog open but invisible.
            if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            return
        }
        super.cancel()
    }
}
