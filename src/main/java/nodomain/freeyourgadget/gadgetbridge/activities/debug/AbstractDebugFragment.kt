/*
 * The base of the debug pages: preference screens whose entries run code when tapped, with rows
 * added at run time under a category, and a way to open a deeper page in the same activity.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.debug

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.core.view.MenuProvider
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractPreferenceFragment
import nodomain.freeyourgadget.vitabridge.R

abstract class AbstractDebugFragment : AbstractPreferenceFragment(), MenuProvider {
    /** The rows added at run time, per category, so they can be removed again. */
    private val dynamicPrefs = HashMap<PreferenceCategory, MutableList<Preference>>()

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = Unit

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean = false

    /** Runs [action] when the preference [key] is tapped. */
    protected fun onClick(key: String, action: () -> Unit) {
        findPreference<Preference>(key)?.setOnPreferenceClickListener {
            action()
            true
        }
    }

    /** Adds a row to [category] that runs [action] when tapped. */
    protected fun addDynamicPref(category: PreferenceCategory, title: String, summary: String?, @DrawableRes icon: Int, action: () -> Unit) {
        val preference = Preference(requireContext()).apply {
            this.title = title
            this.summary = summary
            setIcon(icon)
            isPersistent = false
            setOnPreferenceClickListener {
                action()
                true
            }
        }
        category.addPreference(preference)
        dynamicPrefs.getOrPut(category) { ArrayList() }.add(preference)
    }

    /** Removes the rows added to [category] at run time. */
    protected fun removeDynamicPrefs(category: PreferenceCategory) {
        dynamicPrefs.remove(category)?.forEach { category.removePreference(it) }
    }

    /** Shows [fragment] in place of this page; back returns here. */
    protected fun goTo(fragment: Fragment) {
        parentFragmentManager.beginTransaction()
            .replace(R.id.settings_container, fragment)
            .addToBackStack(null)
            .commit()
    }
}
