package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings

import androidx.annotation.XmlRes

/**
 * The sub-screens of a device's settings that are declared by an XML of their own, under the key
 * of the preference that opens them. The devices of this program register none.
 */
enum class DeviceSpecificSettingsScreen(val key: String, @XmlRes val xml: Int) {
    ;

    companion object {
        /** The screen opened by [key], or null when no XML of its own declares it. */
        fun fromKey(key: String): DeviceSpecificSettingsScreen? = entries.firstOrNull { it.key == key }
    }
}
