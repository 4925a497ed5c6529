/*
 * Applies a value reported by a settings control. `invoke` casts `value` to the type its
 * `actionId` expects, then either writes it into the activity's prefs or calls into the activity.
 * It returns Unit in every branch except the last, which returns the result of its call. Every
 * preference write is its own edit, committed with `apply()`.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui


/**
 * Value callback of the settings group screen; [actionId] selects the setting that is written.
 * The last variant converts a dp value for the activity instead.
 */
class VitaBridgeSettingsGroupSettingAction(
    val activity: VitaBridgeSettingsGroupActivity,
    val actionId: Byte
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        // Ids 0 and 2 both reach `setSyncTime`, and ids 3 and 7 both write
        // `pref_key_theme_amoled_black`, so either id of a pair has the same effect.
        when (actionId.toInt()) {
            0 -> {
                // The cast throws when `value` is not a Boolean, null included; every branch
                // except the last expects one.
                val enabled = value as Boolean
                activity.setSyncTime(enabled)
                return Unit
            }
            1 -> {
                val enabled = value as Boolean
                val editor = activity.prefs.edit()
                editor.putBoolean("general_autostartonboot", enabled)
                editor.apply()
                return Unit
            }
            2 -> {
                val enabled = value as Boolean
                activity.setSyncTime(enabled)
                return Unit
            }
            3 -> {
                val enabled = value as Boolean
                val editor = activity.prefs.edit()
                editor.putBoolean("pref_key_theme_amoled_black", enabled)
                editor.apply()
                return Unit
            }
            4 -> {
                val enabled = value as Boolean
                val editor = activity.prefs.edit()
                // The value is stored inverted: switching on writes false under
                // `notifications_generic_whenscreenon`, and switching off writes true.
                editor.putBoolean("notifications_generic_whenscreenon", !enabled)
                editor.apply()
                return Unit
            }
            5 -> {
                val enabled = value as Boolean
                val editor = activity.prefs.edit()
                // This preference holds a string, so true becomes "always" and false becomes
                // "never"; the switch can select no other call mode.
                editor.putString("notification_mode_calls", if (enabled) "always" else "never")
                editor.apply()
                return Unit
            }
            6 -> {
                val enabled = value as Boolean
                val editor = activity.prefs.edit()
                editor.putBoolean("notification_support_voip_calls", enabled)
                editor.apply()
                return Unit
            }
            7 -> {
                val enabled = value as Boolean
                val editor = activity.prefs.edit()
                editor.putBoolean("pref_key_theme_amoled_black", enabled)
                editor.apply()
                return Unit
            }
            8 -> {
                val enabled = value as Boolean
                val editor = activity.prefs.edit()
                editor.putBoolean("block_screenshots", enabled)
                editor.apply()
                // 8192 is WindowManager.LayoutParams.FLAG_SECURE
                val window = activity.window
                // The window flag follows the stored value at once, so the change applies to the
                // current screen without it being recreated.
                if (enabled) {
                    window.addFlags(8192)
                } else {
                    window.clearFlags(8192)
                }
                return Unit
            }
            else -> {
                // This branch is reached for any id above 8 or below 0. Here `value` must be an
                // Int, and the call's result is returned to the caller unchanged.
                val intValue = value as Int
                return VitaBridgeUi.dp(activity, intValue)
            }
        }
    }
}
