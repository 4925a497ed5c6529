/*
 * Launches the app through its launcher intent under Robolectric and checks the main screen it
 * opens. The bottom bar's menu titles must match the titles of TABS in order, and the pager must
 * have one page per tab. A simulated sideways drag over the pages must turn pull-to-refresh off
 * until the finger lifts. Finally a main_screens preference is written after setup, and the same
 * menu object and pager must then show only those two screens.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlCenterv2Test {
    @Test
    fun launcherOpensMainScreenWithItsTabs() {
        val app = ApplicationProvider.getApplicationContext<GBApplication>()
        // The context must be the same instance that GBApplication.app() returns, so code using
        // that static accessor sees this test's app.
        assertSame(app, GBApplication.app())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ControlCenterv2::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(ControlCenterv2::class.java, launch).setup().get()
        val menu = activity.navigationView.menu
        assertEquals(ControlCenterv2.TABS.map { app.getString(it.title) }, (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals(ControlCenterv2.TABS.size, activity.viewPager.adapter!!.itemCount)
        // With a single tab the bar is expected to be GONE rather than visible.
        assertEquals(if (ControlCenterv2.TABS.size > 1) View.VISIBLE else View.GONE, activity.navigationView.visibility)

        // A sideways drag over the pages turns pull-to-refresh off until the finger lifts
        val pages = activity.viewPager.getChildAt(0)
        // The drag moves 80 and then 110 pixels sideways with only 2 pixels of vertical travel, so
        // it is clearly horizontal.
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90f, 12f, 0))
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, 120f, 12f, 0))
        assertFalse(activity.swipeLayout.isEnabled)
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90f, 12f, 0))
        assertTrue(activity.swipeLayout.isEnabled)

        // Choosing the shown screens in the settings rebuilds the bottom bar at once
        GBApplication.getPrefs().preferences.edit().putStringSet("main_screens", setOf("today", "devices")).commit()
        // Expected titles come from looking up each key in TABS, in the order of the list.
        assertEquals(listOf("today", "devices").map { key -> app.getString(ControlCenterv2.TABS.first { it.key == key }.title) },
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals(2, activity.viewPager.adapter!!.itemCount)
    }
}
