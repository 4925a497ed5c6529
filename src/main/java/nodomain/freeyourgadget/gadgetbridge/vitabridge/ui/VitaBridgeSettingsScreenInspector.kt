package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.SharedPreferences
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettingsFragment
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.SettingsRenderHost
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSetting
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingRenderer
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingsItem
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingsRefreshHandle
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.GroupSetting
import nodomain.freeyourgadget.gadgetbridge.util.Prefs

/**
 * Builds, apart from the shown tree, the screen a sub-screen would open: the XMLs registered for
 * it ([subScreenXmls]) and its declared settings ([declared]). Its preferences read the device's
 * preferences file of [rootScreen], and what they write (their default values) is staged in
 * [deviceEditor], applied only if the grouper moves them into the shown tree.
 */
class VitaBridgeSettingsScreenInspector(
    rootScreen: PreferenceScreen,
    fragment: DeviceSpecificSettingsFragment,
    declared: List<DeviceSetting>,
    subScreenXmls: List<Int>,
) {
    val devicePrefs: SharedPreferences = rootScreen.preferenceManager.sharedPreferences!!
    val deviceEditor: SharedPreferences.Editor = devicePrefs.edit()
    val stagedEditor: SharedPreferences.Editor = VitaBridgeDeviceSpecificSettingsGrouper.ScratchScreen.StagedEditor(this)
    val scratchPrefs: SharedPreferences = VitaBridgeDeviceSpecificSettingsGrouper.ScratchScreen.ScratchPrefs(this)
    val screen: PreferenceScreen
    var refreshHandle: DeviceSettingsRefreshHandle? = null

    init {
        val context = VitaBridgeDeviceSpecificSettingsGrouper.ScratchScreen.Manager(this, fragment.requireContext())
        val manager = PreferenceManager(context)
        screen = manager.createPreferenceScreen(context)
        for (xml in subScreenXmls) manager.inflateFromResource(context, xml, screen)
        if (declared.isNotEmpty()) {
            // Changes reach the device through the fragment's listeners once the preferences are
            // in the shown tree, so the host needs no report of them.
            val host = object : SettingsRenderHost {
                override fun notifyPreferenceChanged(key: String) {}

                override fun setInputTypeFor(key: String, inputType: Int) {
                    screen.findPreference<EditTextPreference>(key)?.setOnBindEditTextListener { it.inputType = inputType }
                }
            }
            refreshHandle = DeviceSettingRenderer.render(items(declared), screen, Prefs(scratchPrefs), host)
        }
        fragment.watch(screen)
    }

    private fun items(settings: List<DeviceSetting>): List<DeviceSettingsItem> = settings.flatMap {
        when (it) {
            is DeviceSettingsItem -> listOf(it)
            is GroupSetting -> items(it.children)
            else -> emptyList()
        }
    }
}

/** What flattening small sub-screens into their parent produced. */
class VitaBridgeFlattenedSettings {
    /** Each moved preference with the key and title of the screen it came from. */
    val formerScreenTitles = LinkedHashMap<Preference, String>()

    /** Moved preferences that came out of a screen refreshed as a whole. */
    val liftedFromRefreshable = ArrayList<Preference>()

    /** The refresh handles of the declared settings that were moved; cleaned up with the screen. */
    val refreshHandles = ArrayList<DeviceSettingsRefreshHandle>()
}
