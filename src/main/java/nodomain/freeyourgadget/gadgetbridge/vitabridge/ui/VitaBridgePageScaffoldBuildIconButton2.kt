/*
 * Declares a FrameLayout that screen readers announce as a button, used for icon-only controls.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.widget.FrameLayout

/**
 * FrameLayout that presents itself to accessibility services as a button.
 */
class VitaBridgePageScaffoldBuildIconButton2(context: Context) : FrameLayout(context) {
    override fun getAccessibilityClassName(): CharSequence = "android.widget.Button"
}
