/*
 * The settings of one external service (argument "service", its id): the server address, logging
 * in the way the service's AuthStyle says, the login status, and logging out.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.externalservices

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalService
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalServiceRegistry
import nodomain.freeyourgadget.vitabridge.R

/**
 * Builds its preference screen in code rather than from XML. The login row hands control to the
 * service's own setup flow, and updateStatus refreshes the rows after logout and after the service
 * reports its status on resume.
 */
class ExternalServiceSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Can be read from outside, and showSetup and onSettingsScreenCreated receive this fragment,
     * so service code can reach it.
     */
    lateinit var service: ExternalService
        private set
    private lateinit var login: Preference
    private lateinit var logout: Preference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A missing "service" argument or an unknown id throws here. newInstance is the way to
        // create this fragment with the argument set.
        service = ExternalServiceRegistry.byId(requireArguments().getString("service")!!)!!
        val context = preferenceManager.context
        val screen = preferenceManager.createPreferenceScreen(context)
        val category = PreferenceCategory(context).apply { title = getString(service.nameRes) }
        screen.addPreference(category)
        category.addPreference(EditTextPreference(context).apply {
            // The server address is stored under the service's own preference key, and its summary
            // shows the current value.
            key = service.serverPrefKey
            title = getString(R.string.pref_service_server_title)
            summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title
        })
        login = Preference(context).apply {
            // The id prefix keeps the keys distinct when several of these fragments share one
            // screen.
            key = service.id + "_login"
            title = getString(service.authStyle.titleRes)
            setOnPreferenceClickListener {
                service.showSetup(this@ExternalServiceSettingsFragment)
                true
            }
        }
        category.addPreference(login)
        logout = Preference(context).apply {
            key = service.id + "_logout"
            title = getString(R.string.pref_service_log_out_title)
            setOnPreferenceClickListener {
                service.logout(requireContext())
                // Called right away so the logout row hides without waiting for the next onResume.
                updateStatus()
                true
            }
        }
        category.addPreference(logout)
        preferenceScreen = screen
        service.onSettingsScreenCreated(this)
    }

    override fun onResume() {
        super.onResume()
        // The status refresh can complete after the fragment is detached, and isAdded guards
        // against that case, where requireContext in updateStatus would throw.
        service.refreshStatus(requireContext()) { if (isAdded) updateStatus() }
    }

    /** The login row shows the status; logging out is offered while logged in. */
    fun updateStatus() {
        val context = requireContext()
        val loggedIn = service.isLoggedIn(context)
        // When logged in, the row shows the service's own status text. When logged out, it shows
        // the auth style's hint for logging in.
        login.summary = if (loggedIn) service.statusSummary(context) else getString(service.authStyle.summaryRes)
        logout.isVisible = loggedIn
    }

    companion object {
        fun newInstance(service: ExternalService) = ExternalServiceSettingsFragment().apply {
            arguments = Bundle().apply { putString("service", service.id) }
        }
    }
}
