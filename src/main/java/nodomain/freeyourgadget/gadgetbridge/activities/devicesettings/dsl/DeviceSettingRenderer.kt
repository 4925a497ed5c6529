package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl

import android.content.SharedPreferences
import androidx.preference.EditTextPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.SettingsRenderHost
import nodomain.freeyourgadget.gadgetbridge.util.Prefs

/** Stops a rendered screen from reporting changes of its preferences file. */
class DeviceSettingsRefreshHandle(private val prefs: Prefs, private val listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    fun cleanup() = prefs.preferences.unregisterOnSharedPreferenceChangeListener(listener)
}

/** Turns declared settings into preferences. */
object DeviceSettingRenderer {
    /**
     * Adds a preference for each of [items] to [screen], which stores into [prefs]' file, and
     * reports each change of that file to [host] until the returned handle is cleaned up.
     */
    fun render(items: List<DeviceSettingsItem>, screen: PreferenceScreen, prefs: Prefs, host: SettingsRenderHost): DeviceSettingsRefreshHandle {
        val context = screen.context
        for (item in items) {
            val preference = when (item) {
                is DeviceSettingsItem.Action -> Preference(context)
                is DeviceSettingsItem.Text -> EditTextPreference(context).apply {
                    summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
                }
                is DeviceSettingsItem.MultiChoice -> MultiSelectListPreference(context).apply {
                    entryValues = item.entries.map { it.first }.toTypedArray()
                    entries = item.entries.map { it.second }.toTypedArray()
                }
            }
            preference.key = item.key
            preference.setTitle(item.title)
            preference.isIconSpaceReserved = false
            screen.addPreference(preference)
            if (item is DeviceSettingsItem.Text) host.setInputTypeFor(item.key, item.inputType)
        }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key != null) host.notifyPreferenceChanged(key) }
        prefs.preferences.registerOnSharedPreferenceChangeListener(listener)
        return DeviceSettingsRefreshHandle(prefs, listener)
    }
}
