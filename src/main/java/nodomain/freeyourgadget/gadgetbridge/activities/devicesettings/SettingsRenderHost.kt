package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings

/** The screen that declared settings are rendered into. */
interface SettingsRenderHost {
    /** A setting the user changed. */
    fun notifyPreferenceChanged(key: String)

    /** Makes the text field of the setting take [inputType]. */
    fun setInputTypeFor(key: String, inputType: Int)
}
