/*
 * Starts the stand-ins that the program needs on this machine and points the app's own settings
 * at them. Called by the start command (StartProgram) and by the tests before the app's code runs;
 * each area adds its stand-in here.
 */
package standins

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCapability
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.robolectric.Shadows.shadowOf

object StandIns {
    fun start(context: Context) {
        dropScreensOfEarlierTests(context)
        AndroidKeyStoreStandIn.install()
        BluetoothRadioStandIn.install(context)
        HealthConnectStandIn.grantAtStart(context)
        WebhookReceiverStandIn.start()
        EndurainServerStandIn.addUser(EndurainServerStandIn.USER, EndurainServerStandIn.PASSWORD)
        DocumentTreeStandIn.install(context, java.nio.file.Files.createTempDirectory("standin-storage").toFile())
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("vb_cloud_server", CloudServerStandIn.url)
            .putString("vitabridge_update_server", UpdateServerStandIn.url)
            .putString("vb_diagnostics_server", DiagnosticsServerStandIn.url)
            .putString("vb_weather_server", WeatherServerStandIn.url)
            .putString("endurain_server", EndurainServerStandIn.url)
            .putString("dji_camera_address", DjiCameraStandIn.httpAddress)
            .putString("dji_camera_control_address", DjiCameraStandIn.controlAddress)
            .apply()
        if (System.getProperty("scales") == "all") weighOnEachScale(context)
        if (System.getProperty("devices") == "all") connectOtherDevices(context)
    }

    /**
     * The broadcast manager's instance is static and outlives Robolectric's per-test application, so
     * the screens that earlier tests left open would still redraw on each of this test's broadcasts:
     * their receivers (those of an activity or a fragment) are dropped, as a new process has none.
     */
    private fun dropScreensOfEarlierTests(context: Context) {
        val manager = LocalBroadcastManager.getInstance(context)
        val field = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val receivers = synchronized(field.get(manager)!!) { (field.get(manager) as Map<BroadcastReceiver, *>).keys.toList() }
        receivers.filter { receiver ->
            receiver.javaClass.declaredFields.any { it.name == "this$0" && (Activity::class.java.isAssignableFrom(it.type) || Fragment::class.java.isAssignableFrom(it.type)) }
        }.forEach(manager::unregisterReceiver)
    }

    /**
     * For the start command (-Ddevices=all): the user has added a Stratos 4 Pro watch, SoundPEATS
     * earbuds, a Mijia thermometer, an NX Wear B8 band, a Huawei watch and a DJI camera, and the app connects them, and a Garmin watch.
     */
    private fun connectOtherDevices(context: Context) {
        val app = context.applicationContext as GBApplication
        listOf(
            Stratos4ProStandIn("E4:9A:30:5A:00:05").let { GBDevice(it.address, it.name, null, DeviceType.ZEBLAZE_STRATOS_4_PRO) },
            SoundpeatsEarbudsStandIn("AE:30:00:5A:00:06").let { GBDevice(it.address, it.name, null, DeviceType.SOUNDPEATS_EARBUDS) },
            MijiaThermometerStandIn("A4:C1:38:5A:00:07", comfortLength = 6).let { GBDevice(it.address, it.name, null, DeviceType.MIJIA_LYWSD) },
            NxWearB8StandIn("B8:00:00:5A:00:08").let { GBDevice(it.address, it.name, null, DeviceType.NX_WEAR_B8) },
            HuaweiWatchStandIn("00:9A:CD:5A:00:0A").let { GBDevice(it.address, it.name, null, DeviceType.HUAWEI_WATCH) },
        ).forEach {
            app.deviceManager.add(it)
            GBApplication.deviceService(it).connect()
        }
        // A Garmin watch is only added (it connects when asked): its sheet imports a Garmin account
        // export, and Connect IQ files can be installed on it
        GarminWatchStandIn("C4:E2:5A:00:00:09", setOf(GarminCapability.CONNECTIQ_APP_MANAGEMENT)).pair(app)
        // A DJI camera with two photos and a video of yesterday; its sheet opens the gallery
        val taken = java.time.LocalDateTime.now().minusDays(1)
        val camera = DjiCameraStandIn("60:60:1F:5A:00:0A", (0..2).map { DjiCameraStandIn.Media(taken.plusMinutes(it * 7L), it == 1, DjiCameraStandIn.jpeg(0x3366CC * (it + 1), 640), DjiCameraStandIn.jpeg(0x3366CC * (it + 1), 96)) }.toMutableList())
        GBDevice(camera.address, camera.name, null, DeviceType.DJI_CAMERA).let { app.deviceManager.add(it); GBApplication.deviceService(it).connect() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * For the start command (-Dscales=all): the user has added the four stand-in scales (with the
     * Xiaomi bind key), the app connects them, and each is stepped on once.
     */
    private fun weighOnEachScale(context: Context) {
        val key = "00112233445566778899aabbccddeeff"
        val yunmai = YunmaiScaleStandIn("D0:3E:7D:5A:00:04")
        val app = context.applicationContext as GBApplication
        listOf(
            GBDevice("C8:47:80:5A:00:01", "Xiaomi Body Composition Scale S400", null, DeviceType.XIAOMI_SCALE_S400),
            GBDevice("5C:E5:0C:5A:00:02", "MIJIA SCALE S800", null, DeviceType.XIAOMI_SCALE_S800),
            GBDevice("A4:C1:38:5A:00:03", "Chipsea-BLE", null, DeviceType.OKOK_SCALE),
            GBDevice(yunmai.address, yunmai.name, null, DeviceType.YUNMAI_SCALE),
        ).forEach {
            app.deviceManager.add(it)
            GBApplication.getDeviceSpecificSharedPrefs(it.address).edit().putString("authkey", key).apply()
            GBApplication.deviceService(it).connect()
        }
        shadowOf(Looper.getMainLooper()).idle()
        XiaomiS400StandIn("C8:47:80:5A:00:01", key).weigh(72.4f, 64, 480f, 512f)
        XiaomiS800StandIn("5C:E5:0C:5A:00:02", key).weigh(65.3f)
        OkOkScaleStandIn("A4:C1:38:5A:00:03").weigh(58.9f, 530f)
        yunmai.weigh(81.2f, 498, 21.5f)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
