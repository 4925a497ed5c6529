/*
 * The bodies of ControlCenterv2PreferenceListener whose owners are parts of another program that
 * no job here runs (loyalty cards, Xiaomi vibration patterns). Kept out of the build.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import nodomain.freeyourgadget.gadgetbridge.activities.loyaltycards.LoyaltyCardsSettingsFragment
import nodomain.freeyourgadget.gadgetbridge.activities.xiaomi.XiaomiVibrationPatternsActivity
import nodomain.freeyourgadget.gadgetbridge.capabilities.loyaltycards.CatimaManager

      2 -> {
        val fragment = target as LoyaltyCardsSettingsFragment
        val device = fragment.device
        // A null key, which a cleared preferences file reports, never triggers a sync, and a
        // missing device skips it too.
        if (device != null && key != null
          && LoyaltyCardsSettingsFragment.AUTO_SYNC_PREFERENCES.contains(key)) {
          CatimaManager(fragment.requireContext()).autoSync(device)
        }
      }

      3 -> {
        val activity = target as XiaomiVibrationPatternsActivity
        if ("vibration_patterns" == key) {
          activity.reload()
        }
      }

