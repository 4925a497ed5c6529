/*
 * A frame layout that serves as one filter chip and adds nothing except reporting itself to
 * accessibility services as a button.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.widget.FrameLayout

/**
 * Custom filter chip; overrides the accessibility class name so accessibility services announce it as a Button.
 */
class FilterChipView(context: Context) : FrameLayout(context) {
    override fun getAccessibilityClassName(): CharSequence = "android.widget.Button"
}
