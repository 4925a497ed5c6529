/*
 * Runs one keep-alive screen action picked by a numeric class id, so a single Function0 class can
 * back many buttons. Each branch does one of several things: it requests one GBPermission after
 * cancelling the activity's shared request queue, starts that queue over the core permissions,
 * opens a system or vendor settings screen with the app info page as fallback, flips a
 * confirmation flag in the default shared preferences, or asks the notification watchdog to
 * rebind. Branches that change state the checklist shows call refreshChecks(manual = true)
 * afterwards. Every listed id returns Unit, and only an unmatched id returns something else.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.preference.PreferenceManager
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog
import nodomain.freeyourgadget.vitabridge.R

/**
 * classId is a Byte widened with toInt, so only ids 0 to 11 have their own branch and every other
 * byte value falls through to the else branch.
 */
internal class KeepAliveAction(
    private val activity: VitaBridgeKeepAliveActivity,
    private val classId: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId.toInt()) {
            0 -> {
                GBPermission.BLUETOOTH.apply {
                    // Any queued permission sequence is cancelled first, so this single permission
                    // is requested on its own.
                    activity.requestQueue.cancel()
                    request(activity)
                }
                Unit
            }

            1 -> {
                // Unlike the single-permission branches, this one does not cancel the queue before
                // starting it over activity.corePermissions.
                activity.requestQueue.start(
                    activity,
                    activity.corePermissions,
                )
                Unit
            }

            2 -> {
                // orEmpty keeps the joined string non-null even if a build property is missing;
                // for example, manufacturer "HUAWEI" and brand "HONOR" give "HUAWEI HONOR".
                val manufacturer = Build.MANUFACTURER.orEmpty()
                val brand = Build.BRAND.orEmpty()
                val device = "$manufacturer $brand"
                val intents = when {
                    // The matches ignore case and run in order, and the joined string can hold
                    // both names, so this branch rejects any HONOR mention and leaves "HUAWEI
                    // HONOR" to the Honor branch.
                    device.contains("HUAWEI", true) && !device.contains("HONOR", true) ->
                        listOf(
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                            ),
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.huawei.systemmanager",
                                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
                            ),
                        )

                    // Honor gets three candidate packages, tried in the listed order, with the
                    // Huawei screen last.
                    device.contains("HONOR", true) ->
                        listOf(
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.hihonor.systemmanager",
                                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                            ),
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.honor.systemmanager",
                                "com.honor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                            ),
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                            ),
                        )

                    // Any of these three names picks the single MIUI autostart screen.
                    device.contains("XIAOMI", true) ||
                        device.contains("REDMI", true) ||
                        device.contains("POCO", true) ->
                        listOf(
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.miui.securitycenter",
                                "com.miui.permcenter.autostart.AutoStartManagementActivity",
                            ),
                        )

                    // OPPO and realme share the same candidate list, tried in order.
                    device.contains("OPPO", true) ||
                        device.contains("REALME", true) ->
                        listOf(
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.coloros.safecenter",
                                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                            ),
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.coloros.safecenter",
                                "com.coloros.safecenter.startupapp.StartupAppListActivity",
                            ),
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.oppo.safe",
                                "com.oppo.safe.permission.startup.StartupAppListActivity",
                            ),
                        )

                    device.contains("ONEPLUS", true) ->
                        listOf(
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.oneplus.security",
                                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                            ),
                        )

                    // vivo and iQOO share these candidates; a maker that matches none of the
                    // branches gets an empty list.
                    device.contains("VIVO", true) || device.contains("IQOO", true) ->
                        listOf(
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.vivo.permissionmanager",
                                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                            ),
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.iqoo.secure",
                                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                            ),
                            VitaBridgeKeepAliveActivity.componentIntent(
                                "com.iqoo.secure",
                                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                            ),
                        )

                    else -> emptyList()
                }
                // Try the vendor autostart screens in order; fall back to the app info page.
                val opened = intents.any { intent ->
                    runCatching { activity.startActivity(intent) }.isSuccess
                }
                // any stops at the first intent whose startActivity does not throw, so later
                // candidates are tried only after a launch fails. An empty list makes any return
                // false, so unknown makers always land on app info.
                if (!opened) {
                    VitaBridgePermissionHelper.openAppInfo(activity)
                }
                Unit
            }

            3 -> {
                // Each tap inverts the stored flag, so it works as a toggle rather than a one-way
                // confirmation; with the default false, the first tap stores true.
                PreferenceManager.getDefaultSharedPreferences(activity).apply {
                    val current = getBoolean(
                        "vitabridge_keepalive_autostart_confirmed",
                        false,
                    )
                    // apply writes to disk later, but SharedPreferences updates its in-memory
                    // value at once, so the refreshChecks call below already reads the new flag.
                    edit()
                        .putBoolean(
                            "vitabridge_keepalive_autostart_confirmed",
                            !current,
                        )
                        .apply()
                }
                // The refresh is marked manual because the user caused this change.
                activity.refreshChecks(manual = true)
                Unit
            }

            4 -> {
                // This is the same toggle pattern as id 3, applied to the recents-lock flag.
                PreferenceManager.getDefaultSharedPreferences(activity).apply {
                    val current = getBoolean(
                        "vitabridge_keepalive_recents_lock_confirmed",
                        false,
                    )
                    edit()
                        .putBoolean(
                            "vitabridge_keepalive_recents_lock_confirmed",
                            !current,
                        )
                        .apply()
                }
                activity.refreshChecks(manual = true)
                Unit
            }

            5 -> {
                // runCatching turns any exception from the launch, not only a missing activity,
                // into the app info fallback.
                runCatching {
                    activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                }.onFailure { VitaBridgePermissionHelper.openAppInfo(activity) }
                Unit
            }

            6 -> {
                // bypassThrottle = true is passed for this user-triggered request, and the string
                // labels why the rebind was asked for.
                VitaBridgeNotificationWatchdog.requestRebindIfNeeded(
                    activity,
                    "keep_alive_manual_rebind",
                    force = true,
                )
                // The toast is shown regardless of what requestRebindIfNeeded did, since its
                // result is not read.
                GB.toast(activity, activity.getString(R.string.vb_permissions_listener_reconnect_started), Toast.LENGTH_SHORT, GB.INFO, null)
                Unit
            }

            // The trailing comma still leaves this branch matching only id 7, which goes straight
            // to app info.
            7, -> {
                VitaBridgePermissionHelper.openAppInfo(activity)
                Unit
            }
            // This takes the same listener-settings path, with the same app info fallback, as id
            // 5.
            8 -> {
                runCatching {
                    activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                }.onFailure { VitaBridgePermissionHelper.openAppInfo(activity) }
                Unit
            }

            9 -> {
                // From Android 13 on, posting notifications is a runtime permission, so it is
                // requested in-app there; older versions have no such dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    GBPermission.GADGETBRIDGE_NOTIFICATIONS.apply {
                        activity.requestQueue.cancel()
                        request(activity)
                    }
                } else {
                    // The per-app notification settings screen needs Android 8 or later. Below
                    // that, or when its launch throws, control reaches openAppInfo.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        try {
                            activity.startActivity(intent)
                            // This early return skips the app info fallback once the settings
                            // screen has opened.
                            return Unit
                        } catch (e: ActivityNotFoundException) {
                            // Only ActivityNotFoundException and SecurityException fall through to
                            // app info; any other exception propagates out of invoke.
                            VitaBridgePermissionHelper.log.warn("Permission settings unavailable: {}", intent.action, e)
                        } catch (e: SecurityException) {
                            VitaBridgePermissionHelper.log.warn("Permission settings blocked: {}", intent.action, e)
                        }
                    }
                    VitaBridgePermissionHelper.openAppInfo(activity)
                }
                Unit
            }

            10 -> {
                // Battery optimization follows the same cancel-then-request pattern as the
                // Bluetooth branch.
                GBPermission.BATTERY_OPTIMIZATION.apply {
                    activity.requestQueue.cancel()
                    request(activity)
                }
                Unit
            }

            11 -> {
                // This launch has no catch, so a failure here propagates to the caller.
                activity.startActivity(Intent(activity, VitaBridgeHealthConnectActivity::class.java))
                Unit
            }
            else -> {
                // Only this branch returns a non-Unit value: the result of oneTapCorePermissions
                // over every GBPermission available on this device.
                VitaBridgePermissionCatalog.oneTapCorePermissions(
                    ArrayList(GBPermission.entries.filter {
                        it.isAvailable(activity)
                    }),
                )
            }
        }
    }
}
