/*
 * Keys of the settings search entries that carry their own localization key.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

/**
 * Thirteen compile-time string constants, each holding its KEY_ name in lower case with the same
 * underscores; as const val members of an internal object they are inlined at each use and visible
 * only inside this module.
 */
internal object VitaBridgeSettingsLocalization {
    const val KEY_AVATAR = "avatar"
    const val KEY_AVATAR_EDIT = "avatar_edit"
    const val KEY_HEARTRATE_SYNC = "heartrate_sync"
    const val KEY_SLEEP_SYNC = "sleep_sync"
    const val KEY_REALTIME_HR = "realtime_hr"
    const val KEY_NOTIFICATION = "notification"
    const val KEY_CUSTOM_ACTIVITY = "custom_activity"
    const val KEY_WEATHER_ENABLE = "weather_enable"
    const val KEY_WEATHER_HISTORY = "weather_history"
    const val KEY_CITIES = "cities"
    const val KEY_SETTINGS_ADVANCED = "settings_advanced"
    const val KEY_ADVANCED_FIND_PHONE = "advanced_find_phone"
    const val KEY_PERMISSIONS_OVERVIEW = "permissions_overview"
}
