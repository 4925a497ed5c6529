/*
 * Bundles many small one-argument functions into one class: the classId given at construction
 * selects the branch that invoke runs on every call. Each branch casts p0 to the type it expects,
 * so a wrong argument type throws ClassCastException. Branches cover byte-to-hex formatting,
 * binder-to-AIDL interface conversion, date stepping, ZIP entry filters, settings predicates, two
 * Health Connect preference writers and device queries. Any id above 28 reaches the last branch,
 * which pairs a GBDevice with its realtime heart rate mode, or yields null when the coordinator
 * returns none or UNSUPPORTED.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.os.IBinder
import androidx.core.content.edit
import androidx.preference.Preference

import java.time.LocalDate
import java.util.zip.ZipEntry

import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.GroupSetting
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.ScreenSetting
import nodomain.freeyourgadget.gadgetbridge.devices.RealtimeHeartRateMode
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeHealthConnectActivity
import nodomain.freeyourgadget.internethelper.aidl.ftp.IFtpService
import nodomain.freeyourgadget.internethelper.aidl.http.IHttpService
import nodomain.freeyourgadget.internethelper.aidl.udp.IUdpService
import nodomain.freeyourgadget.internethelper.aidl.wifi.IWifiService

class VitaBridgeValueMapper(val classId: Byte) : (Any?) -> Any? {

    /**
     * The activity is not stored; only classId affects behaviour.
     */
    constructor(activity: VitaBridgeHealthConnectActivity, classId: Byte) : this(classId)

    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            // Formats a byte as two lowercase hex digits. A negative byte wraps, so -1 gives ff.
            // Id 9 does the same.
            0.toByte() -> String.format("%02x", p0 as Byte)
            1.toByte() -> (p0 as Throwable).message
            // Converts a bound service binder to its AIDL interface; ids 3 to 5 do the same for
            // the other services.
            2.toByte() -> IFtpService.Stub.asInterface(p0 as IBinder)
            3.toByte() -> IHttpService.Stub.asInterface(p0 as IBinder)
            4.toByte() -> IUdpService.Stub.asInterface(p0 as IBinder)
            5.toByte() -> IWifiService.Stub.asInterface(p0 as IBinder)
            6.toByte() -> (p0 as LocalDate).plusDays(1L)
            7.toByte() -> (p0 as LocalDate).minusDays(1L)
            8.toByte() -> VitaBridgeCloudClient(p0 as String)
            9.toByte() -> String.format("%02x", p0 as Byte)
            // Keeps non-directory entries whose extension, as returned by extensionOf, is jpg,
            // jpeg, png or webp.
            10.toByte() -> (p0 as ZipEntry).let { entry ->
                val name = entry.name
                !entry.isDirectory && setOf("jpg", "jpeg", "png", "webp").contains(VitaBridgeWatchfacePreviewResolver.extensionOf(name))
            }
            11.toByte() -> !(p0 as ZipEntry).isDirectory
            12.toByte() -> (p0 as ZipEntry).name.contains("aod", ignoreCase = true)
            13.toByte() -> (p0 as ZipEntry).name.contains("aod", ignoreCase = true)
            14.toByte() -> !(p0 as ZipEntry).isDirectory
            // The lowercased name must end in an image extension and contain preview, cover, icon
            // or thumb; res/Cover.PNG matches.
            15.toByte() -> (p0 as ZipEntry).name.lowercase().run {
                (endsWith(".png") || endsWith(".jpg") || endsWith(".jpeg") || endsWith(".webp"))
                        && (this.contains("preview") || this.contains("cover") || this.contains("icon") || this.contains("thumb"))
            }
            16.toByte() -> ".${p0 as String}"
            17.toByte() -> (p0 as VitaBridgeWatchfaces.WatchfaceFormat).ext
            // True when the group has a visibility condition or is a ScreenSetting with an enabled
            // condition.
            18.toByte() -> (p0 as GroupSetting).let { group ->
                group.visibleWhen != null || (group as? ScreenSetting)?.enabled != null
            }
            19.toByte() -> (p0 as GroupSetting).key
            20.toByte() -> {
                // Returns 0 for any Preference; the cast still throws for other types.
                p0 as Preference
                0
            }
            21.toByte() -> {
                p0 as Int
                false
            }
            22.toByte() -> (p0 as LocalDate).plusDays(1L)
            // Joins key and value with a space, e.g. steps 1200.
            23.toByte() -> (p0 as Map.Entry<*, *>).let {
                "${it.key} ${it.value.toString()}"
            }
            24.toByte() -> (p0 as Map.Entry<*, *>).let {
                "${it.key} ${it.value.toString()}"
            }
            25.toByte() -> {
                val enable = p0 as Boolean
                // Saves the switch state in the activity's preferences and returns Unit.
                VitaBridgeHealthConnectActivity.getPrefs().edit { putBoolean("health_connect_sync_on_event", enable) }
                Unit
            }
            26.toByte() -> {
                val enable = p0 as Boolean
                VitaBridgeHealthConnectActivity.getPrefs().edit { putBoolean("health_connect_detailed_workout_sync", enable) }
                Unit
            }
            27.toByte() -> (p0 as GBDevice).aliasOrName
            // True only for devices that are connected or initialized.
            28.toByte() -> (p0 as GBDevice).let {
                it.state == GBDevice.State.INITIALIZED
                        || it.state == GBDevice.State.CONNECTED
            }
            else -> (p0 as GBDevice).let { device ->
                device.deviceCoordinator.getRealtimeHeartRateMode(device)?.takeIf { it != RealtimeHeartRateMode.UNSUPPORTED }?.let { mode -> device to mode }
            }
        }
    }

}
