/*
 * Pads the control centre's toolbar, navigation view, swipe layout and content view with the
 * window insets. The toolbar, swipe layout and content view take the top inset, and the navigation
 * view takes the bottom one. The other padding values come from the constructor, or, for the swipe
 * layout's sides, from its current padding.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar

class ControlCenterv2InsetsListener(
  private val centerv: ControlCenterv2,
  private val toolbar: MaterialToolbar,
  private val toolbarLeft: Int,
  private val toolbarRight: Int,
  private val toolbarBottom: Int,
  private val navLeft: Int,
  private val navTop: Int,
  private val navRight: Int,
  private val contentView: View,
  private val viewLeft: Int,
  private val viewRight: Int,
  private val viewBottom: Int,
) : OnApplyWindowInsetsListener {
  override fun onApplyWindowInsets(view: View, compat: WindowInsetsCompat): WindowInsetsCompat {
    // Asking for both types at once gives, for each edge, the larger of the system bar and display
    // cutout insets, so padded views clear a notch as well as the status bar.
    val insets = compat.getInsets(
      WindowInsetsCompat.Type.systemBars()
        or WindowInsetsCompat.Type.displayCutout()
    )
    val topPad = insets.top
    val bottomPad = insets.bottom
    toolbar.setPadding(toolbarLeft, topPad, toolbarRight, toolbarBottom)
    centerv.navigationView.setPadding(navLeft, navTop, navRight, bottomPad)
    // The bottom navigation already absorbs the bottom inset while it is shown
    val bottomPadSwipe = if (centerv.navigationView.visibility == View.VISIBLE) 0 else bottomPad
    centerv.swipeLayout.setPadding(
      centerv.swipeLayout.paddingLeft, topPad, centerv.swipeLayout.paddingRight, bottomPadSwipe)
    contentView.setPadding(viewLeft, topPad, viewRight, viewBottom)
    // Returning the insets unchanged, rather than consumed, lets them keep dispatching to child
    // views.
    return compat
  }
}
