/*
 * Builds the app's dialogs, pickers, cards and small styled views in code, and answers status
 * questions about Health Connect reads and keep-alive permissions. The dialog helpers create a
 * VitaBridgeDialogsBuilder, add content, choices or inputs, then actions, and return or show its
 * dialog, so content has to be added before the action row. Picker helpers share setRange, wheel
 * and wheelRow, and keep their preview text in step through value listeners. The suspend helpers
 * are meant to run from a coroutine, such as the fragment lifecycle scope used for the Health
 * Connect read status.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.coroutineScope
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.google.android.material.card.MaterialCardView
import java.text.DateFormatSymbols
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.activities.preferences.HealthConnectPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthReader
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog
import nodomain.freeyourgadget.gadgetbridge.vitabridge.healthConnectInit
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeDialogs {
    /**
     * Fills the read-status summary in the background. The coroutine is tied to the fragment
     * lifecycle, so it is cancelled with it. If the preference key is absent it does nothing.
     */
    @JvmStatic
    fun refreshReadDirectionStatus(fragment: HealthConnectPreferencesActivity.HealthConnectPreferencesFragment) {
        val preference = fragment.findPreference<Preference>("vb_hc_read_status") ?: return
        fragment.lifecycle.coroutineScope.launch {
            preference.summary = buildReadStatusText(fragment.requireContext())
        }
    }

    /**
     * Returns a one-line summary of granted read permissions and of background reading. A null
     * client yields the unavailable string, and a failed permission query counts as nothing
     * granted.
     */
    suspend fun buildReadStatusText(context: Context): String {
        val client = healthConnectInit(context)
            ?: return context.getString(R.string.vb_r2_hc_unavailable)
        val granted: Set<String> =
            runCatching { client.permissionController.getGrantedPermissions() }.getOrDefault(emptySet())
        val recordTypes = VitaBridgeHealthReader.SUPPORTED_RECORD_TYPES
        val total = recordTypes.size
        // Counts the supported record types whose read permission is granted. For example, 5 of 12
        // types gives the format arguments 5 and 12.
        val grantedCount = recordTypes.count { HealthPermission.getReadPermission(it) in granted }
        val backgroundAvailable = runCatching {
            client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }.getOrDefault(false)
        // If background reading is not an available feature, it is reported as not required,
        // before any permission check. Otherwise the background read permission decides between
        // enabled and tap to enable.
        val backgroundStatus =
            when {
                !backgroundAvailable -> context.getString(R.string.vb_r2_hc_bg_not_required)
                "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in granted ->
                    context.getString(R.string.vb_r2_hc_bg_enabled)
                else -> context.getString(R.string.vb_r2_hc_bg_disabled_tap)
            }
        return context.getString(R.string.vb_r2_hc_read_status_format, grantedCount, total, backgroundStatus)
    }

}
