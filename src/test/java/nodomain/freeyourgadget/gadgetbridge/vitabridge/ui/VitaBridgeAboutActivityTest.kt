/*
 * Checks the About screen's two links: the welcome preview and the FAQ. all flattens a view tree,
 * shown keeps the visible texts, and tap clicks by exact text and then idles the main looper. Each
 * started screen is built from the intent captured by nextStartedActivity. The preview must finish
 * without touching first_run, and the FAQ search must narrow the questions and lead through an
 * answer to the scale_power settings group.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.welcome.WelcomeActivity
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VitaBridgeAboutActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /**
     * Lists root and every descendant, each parent before its children.
     */
    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun shown(screen: Activity) =
        all(screen.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** Clicks the nearest clickable view that holds [text]. */
    private fun tap(screen: Activity, text: String) {
        // Takes the first shown TextView whose text matches exactly; first throws if there is
        // none.
        var view: View = all(screen.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text && it.isShown }
        // Climbs to the nearest clickable ancestor; the cast to View throws if the climb reaches
        // the root without finding one.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aboutOpensTheWelcomePreviewAndTheSearchableFaq() {
        val about = Robolectric.buildActivity(VitaBridgeAboutActivity::class.java).setup().get()
        tap(about, about.getString(R.string.vb_welcome_preview))
        val preview = shadowOf(about).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, preview.component!!.className)
        // The extra marks this launch as a preview.
        assertTrue(preview.getBooleanExtra("vitabridge_welcome_preview", false))

        // A preview ends without ending the first run
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, preview).setup().get()
        // The idle lets the welcome screen finish its posted work before its buttons are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        tap(welcome, welcome.getString(R.string.vb_welcome_skip))
        tap(welcome, welcome.getString(R.string.vb_welcome_explore))
        assertTrue(welcome.isFinishing)
        // Reading with a default of true, the check passes when first_run is unset or still true.
        assertTrue(GBApplication.getPrefs().getBoolean("first_run", true))

        tap(about, about.getString(R.string.vb_ui_s_45a0172d))
        val faq = Robolectric.buildActivity(VitaBridgeFaqActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        val scaleQuestion = faq.getString(R.string.vb_ui_s_704a90e7)
        assertTrue(scaleQuestion in shown(faq))
        // The search ignores case and accents; the matching question opens to its answer and action
        all(faq.window.decorView).filterIsInstance<EditText>().first().setText("SCÀLE")
        shadowOf(Looper.getMainLooper()).idle()
        // Only texts ending in "?" count as questions, and after the search exactly one, the scale
        // question, is left.
        assertEquals(listOf(scaleQuestion), shown(faq).filter { it.endsWith("?") })
        tap(faq, scaleQuestion)
        // vb_ui_s_096977ed labels the opened answer's action; tapping it starts
        // VitaBridgeSettingsGroupActivity in scale_power mode.
        tap(faq, faq.getString(R.string.vb_ui_s_096977ed))
        val settings = shadowOf(faq).nextStartedActivity
        assertEquals(VitaBridgeSettingsGroupActivity::class.java.name, settings.component!!.className)
        assertEquals("scale_power", settings.getStringExtra("vb_settings_group_mode"))
    }
}
