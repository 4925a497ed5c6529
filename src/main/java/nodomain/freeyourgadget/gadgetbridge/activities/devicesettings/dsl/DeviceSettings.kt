/*
 * Settings declared in code: a builder collects items, and DeviceSettingRenderer turns them into
 * preferences of a screen that store into the screen's own preferences file.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl

import androidx.annotation.StringRes

/** One declared setting, stored under [key]. */
sealed class DeviceSettingsItem : DeviceSetting() {
    abstract val key: String
    abstract val title: Int

    /** An entry that only opens something when tapped. */
    data class Action(override val key: String, @StringRes override val title: Int) : DeviceSettingsItem()

    /** A line of text; [inputType] limits what can be typed. */
    data class Text(override val key: String, @StringRes override val title: Int, val inputType: Int) : DeviceSettingsItem()

    /** Any of [entries] (value to label) can be checked. */
    data class MultiChoice(
        override val key: String,
        @StringRes override val title: Int,
        val entries: List<Pair<String, String>>,
    ) : DeviceSettingsItem()
}

/** The settings declared by one [deviceSettings] block. */
class DeviceSettings(val callsToExecute: List<DeviceSettingsItem>) {
    companion object {
        /** The group or screen declared under [key] in [settings], searched through nested groups. */
        @JvmStatic
        fun findScreen(key: String, settings: List<DeviceSetting>): GroupSetting? {
            for (setting in settings) {
                if (setting !is GroupSetting) continue
                if (setting.key == key) return setting
                findScreen(key, setting.children)?.let { return it }
            }
            return null
        }
    }
}

/** Collects declared settings. */
class DeviceSettingsBuilder {
    internal val items = ArrayList<DeviceSettingsItem>()

    fun action(key: String, @StringRes title: Int) {
        items += DeviceSettingsItem.Action(key, title)
    }

    fun text(key: String, @StringRes title: Int, inputType: Int) {
        items += DeviceSettingsItem.Text(key, title, inputType)
    }

    fun multiChoice(key: String, @StringRes title: Int, entries: List<Pair<String, String>>) {
        items += DeviceSettingsItem.MultiChoice(key, title, entries)
    }
}

/** The settings [block] declares. */
fun deviceSettings(block: DeviceSettingsBuilder.() -> Unit): DeviceSettings =
    DeviceSettings(DeviceSettingsBuilder().apply(block).items)
