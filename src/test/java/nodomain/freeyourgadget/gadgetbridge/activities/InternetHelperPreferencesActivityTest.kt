/*
 * Robolectric tests of the settings entry that points to the internet helper app.
 * notInstalledEntry builds the activity and takes the preference with key
 * pref_key_internethelper_not_installed from the fragment in settings_container. One test clicks
 * the entry with no helper package present and reads the intent it started. The other test first
 * installs a package with the helper's name and checks that the entry is hidden.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InternetHelperPreferencesActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    private fun notInstalledEntry(): Pair<InternetHelperPreferencesActivity, Preference> {
        val screen = Robolectric.buildActivity(InternetHelperPreferencesActivity::class.java).setup().get()
        // The fragment is found by its container id, so it exists only after setup has run the
        // activity's creation.
        val fragment = screen.supportFragmentManager.findFragmentById(nodomain.freeyourgadget.vitabridge.R.id.settings_container) as PreferenceFragmentCompat
        return screen to fragment.findPreference("pref_key_internethelper_not_installed")!!
    }

    @Test
    fun withoutTheHelperAppTheEntryOpensItsStorePage() {
        val (screen, entry) = notInstalledEntry()
        entry.performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The store link carries the helper's package name as its id query parameter.
        assertEquals("nodomain.freeyourgadget.internethelper", started.data!!.getQueryParameter("id"))
    }

    @Test
    fun withTheHelperAppInstalledTheEntryIsHidden() {
        // A PackageInfo carrying only the package name is enough for the screen to treat the
        // helper as installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "nodomain.freeyourgadget.internethelper" })
        assertFalse(notInstalledEntry().second.isVisible)
    }
}
