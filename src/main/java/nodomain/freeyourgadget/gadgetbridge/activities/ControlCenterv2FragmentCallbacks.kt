/*
 * Keeps the top shade and the bar-shade dividers in step with fragment views. When a
 * HeaderShadePage's view is created, its header shade is registered once as a divider. After every
 * fragment view is created or destroyed, the top shade is rebound.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class ControlCenterv2FragmentCallbacks(
  private val centerv: ControlCenterv2
) : FragmentManager.FragmentLifecycleCallbacks() {
  override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
    if (f is HeaderShadePage) {
      val barShades = centerv.barShades
      val headerShade = (f as HeaderShadePage).headerShade
      val dividers = barShades.dividers
      // A divider colour of zero skips registration, and containsKey stops a header from being
      // added twice and posting redundant updates.
      if (barShades.dividerColor != 0
        && headerShade != null
        && !dividers.containsKey(headerShade)) {
        // Only the key matters, since it is stored with a null value, and postUpdate performs the
        // refresh.
        dividers.put(headerShade, null)
        barShades.postUpdate()
      }
    }
    centerv.bindTopShade()
  }

  override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
    centerv.bindTopShade()
  }
}
