/*
 * Helpers for runtime permission flows: they decide whether requested permissions can no longer be
 * prompted for, open the system app details page, and offer that page through a confirm dialog.
 * showSettingsFallback calls openAppInfo from the dialog's confirm action. When the dialog closes
 * without that action, it reports a decline through onDeclined.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.LoggerFactory

internal object VitaBridgePermissionHelper {
  internal val log = LoggerFactory.getLogger(VitaBridgePermissionHelper::class.java)

  /**
   * True when the list is not empty and every permission in it is in [healthConnectPermissions]
   * while Android shows no rationale for it.
   */
  fun isPermanentlyDenied(
    activity: Activity,
    coreRequestOrder: List<String>,
    healthConnectPermissions: Set<String>,
  ): Boolean =
    coreRequestOrder.isNotEmpty() && coreRequestOrder.all { permission ->
      permission in healthConnectPermissions &&
        !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

  /** Opens Android's app-specific page; returns false when it cannot be opened. */
  fun openAppInfo(activity: Activity): Boolean {
    // The package: URI points at this app's own page in system settings.
    val intent = Intent(
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:${activity.packageName}"),
    )
    // Both caught failures fall through to the toast and a false result, so callers only ever see
    // a boolean.
    try {
      activity.startActivity(intent)
      return true
    } catch (exception: ActivityNotFoundException) {
      log.warn("Permission settings unavailable: {}", intent.action, exception)
    } catch (exception: SecurityException) {
      log.warn("Permission settings blocked: {}", intent.action, exception)
    }
    Toast.makeText(
      activity,
      R.string.vb_permissions_settings_unavailable,
      Toast.LENGTH_LONG,
    ).show()
    return false
  }

  internal fun showSettingsFallback(activity: Activity, onDeclined: (() -> Unit)?) {
    // Captured by both callbacks: onConfirm sets it and the dismiss listener reads it, so a
    // dismiss that follows a confirm is not reported as a decline.
    var opened = false
    VitaBridgeDialogs.showConfirm(
      activity,
      activity.getText(R.string.vb_permissions_blocked_title),
      activity.getText(R.string.vb_permissions_blocked_message),
      activity.getText(R.string.vb_permissions_open_settings),
      onConfirm = {
        opened = true
        openAppInfo(activity)
      },
    ).setOnDismissListener {
      // Only report a decline when the settings page was not opened.
      if (!opened) onDeclined?.invoke()
    }
  }

}
