/*
 * Branches of VitaBridgeWatchfaces.deviceProfile kept out of the build: the Xiaomi, Huami / Mi Band,
 * Pebble and Fossil hybrid watches, devices of the larger program that this one does not support
 * (their coordinators are not here). In deviceProfile they stood after the Huawei branch and
 * around the Garmin branch, in this order.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.huami.HuamiCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.miband.MiBandCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.pebble.PebbleCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.qhybrid.QHybridCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.xiaomi.XiaomiCoordinator
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces.DeviceWatchfaceProfile
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces.ManagementMode
import nodomain.freeyourgadget.vitabridge.R

internal fun deviceProfileParked(context: Context?, coordinator: DeviceCoordinator, nativeWatchfacesSupported: Boolean, appsSupported: Boolean, appsClass: Class<*>?, designerClass: Class<*>?): DeviceWatchfaceProfile? {
        if (coordinator is XiaomiCoordinator) {
            // && binds tighter than ||, so this is native || (apps && class); for example native
            // false, apps true and no apps class gives INSTALLER_ONLY.
            val mode = if (nativeWatchfacesSupported || appsSupported && appsClass != null) {
                ManagementMode.UPSTREAM_APP_MANAGER
            } else {
                ManagementMode.INSTALLER_ONLY
            }
            return DeviceWatchfaceProfile(
                mode,
                context?.getString(R.string.vb_r2_dev_brand_xiaomi_redmi) ?: "小米 / Redmi",
                setOf("bin", "zip"),
                context?.getString(R.string.vb_r2_dev_wf_hint_xiaomi) ?: "小米 / Redmi · .bin",
                appsClass,
            )
        }

        // Both coordinator types share one profile and its extension list.
        if (coordinator is HuamiCoordinator || coordinator is MiBandCoordinator) {
            val mode = if (appsSupported && appsClass != null) {
                ManagementMode.UPSTREAM_APP_MANAGER
            } else {
                ManagementMode.INSTALLER_ONLY
            }
            return DeviceWatchfaceProfile(
                mode,
                context?.getString(R.string.vb_r2_dev_brand_amazfit_huami) ?: "Amazfit / 华米",
                setOf("zpk", "wfz", "bin", "zip"),
                "Amazfit / Zepp OS · .zpk / .wfz / .bin",
                appsClass,
            )
        }

        // Always UPSTREAM_APP_MANAGER, even when appsClass is null.
        if (coordinator is PebbleCoordinator) {
            return DeviceWatchfaceProfile(ManagementMode.UPSTREAM_APP_MANAGER, "Pebble", setOf("pbw"), "Pebble · .pbw", appsClass)
        }

        // The designer activity is preferred and the apps activity is the fallback.
        if (coordinator is QHybridCoordinator) {
            return DeviceWatchfaceProfile(
                ManagementMode.DESIGNER,
                "Fossil HR",
                setOf("wfb", "bin"),
                context?.getString(R.string.vb_r2_dev_wf_hint_fossil) ?: "Fossil HR · .wfb / 表盘设计器",
                designerClass ?: appsClass,
            )
        }

        return null
}
