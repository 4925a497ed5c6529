/*
 * Runs the first-run welcome flow from end to end under Robolectric. The main screen is built, and
 * the intent it starts is replayed into WelcomeActivity. The test then taps visible texts through
 * the three pages. Picking the dark theme stores it and switches AppCompat's default night mode,
 * which recreates the activity, so the test takes the activity from the controller again
 * afterwards. The helpers share only the main looper, which idle moves on by one second so posted
 * work and page changes finish. After each test the static delegate set is emptied and night mode
 * follows the system again.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.AppTheme
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeSettingsDataSource
import nodomain.freeyourgadget.vitabridge.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /** AppCompat keeps each activity's delegate in a static set, also those of earlier tests; a night mode change recreates them all. */
    private fun forgetEarlierActivities() =
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

    @After
    fun followTheSystemAgain() {
        // The set is emptied before the night mode is reset, because the reset would otherwise
        // recreate every activity this test left behind.
        forgetEarlierActivities()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * Collects the views depth first with the root ahead of its children. A view that is not a
     * ViewGroup gives a list of just itself.
     */
    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Matching on isShown as well as the text skips a same-labelled button on a ViewPager2 page
     * that is off screen. first throws NoSuchElementException when no shown TextView carries the
     * text.
     */
    private fun tap(screen: WelcomeActivity, text: Int) =
        all(screen.window.decorView).filterIsInstance<TextView>().first { it.text == screen.getString(text) && it.isShown }.performClick()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun firstRunWalksThroughThePagesPicksAThemeAndEndsTheFirstRun() {
        // Emptied before building, so the theme change later recreates only the activities of this
        // test.
        forgetEarlierActivities()
        // The main screen opens the welcome flow on the first run
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        // nextStartedActivity takes the intent that ControlCenterv2 started during setup. If none
        // was started it is null, and the !! on the next line fails the test.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup()
        idle()
        // The pager has three pages and starts on the first, which the step label shows as "1 /
        // 3".
        assertEquals(3, controller.get().findViewById<ViewPager2>(R.id.welcome_pager).adapter!!.itemCount)
        assertEquals("1 / 3", controller.get().findViewById<TextView>(R.id.welcome_step).text.toString())

        // The intro's theme choice is stored and applied
        tap(controller.get(), R.string.vb_welcome_theme_dark)
        idle()
        val themes = ThemeSettingsDataSource(PreferenceManager.getDefaultSharedPreferences(app))
        assertEquals(AppTheme.DARK, themes.theme)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // The screen was recreated in the dark theme; the flow goes on there
        val screen = controller.get()
        val pager = screen.findViewById<ViewPager2>(R.id.welcome_pager)

        // Two Continue taps, each followed by idling, move the pager from page 0 to page 2, which
        // the label shows as "3 / 3".
        tap(screen, R.string.vb_welcome_continue)
        idle()
        tap(screen, R.string.vb_welcome_continue)
        idle()
        assertEquals(2, pager.currentItem)
        assertEquals("3 / 3", screen.findViewById<TextView>(R.id.welcome_step).text.toString())

        // The start page ends the welcome flow and the first run
        tap(screen, R.string.vb_welcome_explore)
        assertTrue(screen.isFinishing)
        // The default is true, so this passes only if tapping explore wrote false under
        // "first_run".
        assertFalse(GBApplication.getPrefs().getBoolean("first_run", true))
    }
}
