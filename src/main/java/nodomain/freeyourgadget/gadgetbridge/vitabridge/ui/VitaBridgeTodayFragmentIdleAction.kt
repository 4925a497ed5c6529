/*
 * Wraps a callback so that it runs only while the fragment's progress indicator is hidden, which
 * skips the work during a load.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View

class VitaBridgeTodayFragmentIdleAction(
    private val fragment: VitaBridgeTodayFragment,
    private val function: () -> Unit,
    private val classId: Byte
) : Function0<Unit> {
    override fun invoke() {
        // Only run when no progress indicator is showing
        if (classId.toInt() == 0) {
            // Both ids behave the same way. Each needs the fragment's binding to exist, because !!
            // throws once it is null.
            val binding = fragment._binding!!
            if (binding.progressIndicator.visibility != View.VISIBLE) {
                function()
            }
        } else {
            val binding = fragment._binding!!
            if (binding.progressIndicator.visibility != View.VISIBLE) {
                function()
            }
        }
    }
}
