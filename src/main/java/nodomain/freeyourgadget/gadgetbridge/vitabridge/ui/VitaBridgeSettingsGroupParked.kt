/*
 * Parts of the settings group page (VitaBridgeSettingsGroupActivity and its navigation action)
 * that open screens not in this program yet: the app's preference screens (SettingsActivity),
 * debug, pairing, automations, charts, maps, elevation, quick-settings tiles,
 * Sleep as Android, notification rules, changelog and onboarding screens. Each
 * goes back where its comment says once its screen builds; until then this file stays out of the
 * build.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.activities.NotificationManagementActivity
import nodomain.freeyourgadget.gadgetbridge.activities.SettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.SleepAsAndroidPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.activities.automations.AutomationsSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.charts.ChartsPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryPairingPreferenceActivity
import nodomain.freeyourgadget.gadgetbridge.activities.elevation.ElevationSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.maps.MapsSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.quicksettings.QuickSettingsPreferencesActivity

// VitaBridgeSettingsGroupNavigationAction.invoke, branches of `when (actionId.toInt())`:
            1 -> activity.startActivity(Intent(activity, QuickSettingsPreferencesActivity::class.java))
            3 -> activity.startActivity(Intent(activity, DiscoveryPairingPreferenceActivity::class.java))
            // `openSettingsScreen` takes a preference screen key, an optional key inside that
            // screen and a flag. Only case 28 passes a second key together with true.
            4 -> activity.openSettingsScreen("pref_key_development", null, false)
            5 -> activity.openSettingsScreen("pref_screen_weather", null, false)
            6 -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
            11 -> activity.startActivity(Intent(activity, AutomationsSettingsActivity::class.java))
            16 -> {
                val intent = Intent(activity, SettingsActivity::class.java)
                // This extra is the only difference from case 6; without it `SettingsActivity`
                // opens exactly as it does there.
                intent.putExtra("vitabridge_open_search", true)
                activity.startActivity(intent)
            }
            19 -> activity.startActivity(Intent(activity, NotificationManagementActivity::class.java))
            20 -> activity.startActivity(Intent(activity, ChartsPreferencesActivity::class.java))
            22 -> activity.startActivity(Intent(activity, MapsSettingsActivity::class.java))
            25 -> activity.startActivity(Intent(activity, ElevationSettingsActivity::class.java))
            26 -> activity.openSettingsScreen("pref_screen_external_integrations", null, false)
            27 -> activity.openSettingsScreen("navigation_settings", null, false)
            28 -> activity.openSettingsScreen(
                "pref_screen_external_integrations", "opentracks_packagename", true)
            else -> activity.startActivity(Intent(activity, SleepAsAndroidPreferencesActivity::class.java))

// VitaBridgeSettingsGroupActivity, member:
    /**
     * Starts SettingsActivity on the named preference screen. The highlight extra is added only
     * when it is non-null, and openTracksOnly only when it is true, so the target sees no key at
     * all in the other cases.
     */
    fun openSettingsScreen(screen: String, highlight: String?, openTracksOnly: Boolean) {
        val intent = Intent(this, SettingsActivity::class.java)
        intent.putExtra("preferenceScreen", screen)
        if (highlight != null) {
            intent.putExtra("preferenceToHighlight", highlight)
        }
        if (openTracksOnly) {
            intent.putExtra("openTracksOnly", true)
        }
        startActivity(intent)
    }


// VitaBridgeSettingsGroupActivity.renderNotifications, the click of the notification rules row:
            ) { startActivity(Intent(this, NotificationRulesActivity::class.java)) }

// VitaBridgeSettingsGroupActivity.renderOther, in the section of the About row, before and after it:
        page.section(getString(R.string.vb_ui_s_3595f6a7)).also { box ->
            page.row(
                box,
                getString(R.string.vb_ui_s_8bd5c789),
                getString(R.string.vb_ui_s_44e3d9c4),
            ) { startActivity(Intent(this, VitaBridgeProOnboardingActivity::class.java)) }
            page.addDivider(box)
            page.row(
                box,
                getString(R.string.vb_ui_s_bfc5a1a0),
                getString(R.string.vb_ui_s_84af9707),
            ) { startActivity(Intent(this, ChangelogActivity::class.java)) }
        }
