/*
 * The debug pages, opened from the settings. Its first page lists the debug screens; each opens
 * in the same activity.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.debug

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.annotation.XmlRes
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractSettingsActivityV2
import nodomain.freeyourgadget.vitabridge.R

class DebugActivityV2 : AbstractSettingsActivityV2() {
    /** One debug screen: its preferences, its title and how its page is made. */
    class SearchableScreen(@XmlRes val xml: Int, @StringRes val title: Int, val screen: () -> AbstractDebugFragment)

    override fun newFragment(): PreferenceFragmentCompat = ScreensFragment()

    /** The list of the debug screens. */
    class ScreensFragment : AbstractDebugFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
            val category = PreferenceCategory(requireContext())
            preferenceScreen.addPreference(category)
            for (screen in screens()) {
                addDynamicPref(category, getString(screen.title), null, R.drawable.ic_dashboard) { goTo(screen.screen()) }
            }
        }
    }

    companion object {
        /** The debug screens whose pages are in the app. */
        fun screens(): List<SearchableScreen> = listOf(
            SearchableScreen(R.xml.debug_preferences_dashboard, R.string.bottom_nav_dashboard) { DashboardDebugFragment() },
        )
    }
}
