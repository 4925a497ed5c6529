/*
 * Drives simulated scales through a real device connection and reads back the weight samples that
 * land in the database. Each test registers a GBDevice and, where the protocol needs one, writes
 * the bind key into that device's prefs under "authkey". It then connects through the device
 * service and idles the main looper until the device reports INITIALIZED. After that the scale
 * object emits a weigh-in, the looper is idled again so queued handling runs, and weighIns reads
 * every stored GenericWeightSample for the device. StandIns.start runs before each test, so the
 * scales and the Bluetooth side exist before any connection.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.service.devices.miscale.XiaomiScaleS400Protocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.OkOkScaleStandIn
import standins.StandIns
import standins.XiaomiS400StandIn
import standins.XiaomiS800StandIn
import standins.YunmaiScaleStandIn
import java.time.Duration

/** Weigh-ins from each stand-in scale, through the device service and the scale's support, into the database. */
@RunWith(RobolectricTestRunner::class)
class ScaleWeighInTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * Shared bind key, passed both to connect and to the scale objects; a scale built with a
     * different key produces frames that store nothing, as s400FramesUnderAnotherKeyAreDropped
     * shows.
     */
    private val key = "00112233445566778899aabbccddeeff"

    @Before
    fun start() = StandIns.start(app)

    /**
     * Advances the Robolectric main looper by simulated time, running every posted or delayed task
     * that falls due in that span; one second is enough for a connection or a single frame, and
     * tests pass longer spans to get past timers.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The key is written before connect() so that the device's support can find it while
     * initializing; the INITIALIZED check makes a test fail here, not later, if the handshake did
     * not finish within one simulated second.
     */
    private fun connect(address: String, type: DeviceType, bindKey: String? = null): GBDevice {
        val device = GBDevice(address, "Scale", null, type)
        app.deviceManager.add(device)
        bindKey?.let { GBApplication.getDeviceSpecificSharedPrefs(address).edit().putString("authkey", it).apply() }
        GBApplication.deviceService(device).connect()
        idle()
        assertEquals(GBDevice.State.INITIALIZED, device.state)
        return device
    }

    /**
     * Queries the full range from 0 to Long.MAX_VALUE, so every sample of the device is returned;
     * use closes the read-only handle, and timestamps come back in milliseconds (1_700_000_000
     * seconds is compared as 1_700_000_000_000).
     */
    private fun weighIns(device: GBDevice): List<GenericWeightSample> = GBApplication.acquireDbReadOnly().use {
        GenericWeightSampleProvider(device, it.daoSession).getAllSamples(0, Long.MAX_VALUE)
    }

    @Test
    fun s400WeighInIsDecryptedWithTheBindKeyAndStored() {
        val device = connect("C8:47:80:11:22:33", DeviceType.XIAOMI_SCALE_S400, key)
        XiaomiS400StandIn(device.address, key).weigh(72.4f, heartRate = 64, lowOhm = 480f, highOhm = 512.3f)
        idle()
        val stored = weighIns(device).single()
        assertEquals(72.4f, stored.weightKg, 0.01f)
        // Impedance is kept as whole ohms: the high reading 512.3 is stored as 512, and the low
        // reading 480 is not the one kept when both are present.
        assertEquals(512, stored.impedanceOhm)
    }

    @Test
    fun s400LowPacketAloneIsStoredAfterThePairingWindow() {
        val device = connect("C8:47:80:11:22:34", DeviceType.XIAOMI_SCALE_S400, key)
        val scale = XiaomiS400StandIn(device.address, key)
        // With highOhm null only the low packet is sent, so after one second nothing is stored;
        // the extra 12 seconds pass the waiting window, and then the low value 455 is stored
        // alone.
        scale.weigh(80.2f, heartRate = 70, lowOhm = 455f, highOhm = null)
        idle()
        assertEquals(emptyList<GenericWeightSample>(), weighIns(device))
        idle(12)
        val stored = weighIns(device).single()
        assertEquals(80.2f, stored.weightKg, 0.01f)
        assertEquals(455, stored.impedanceOhm)
    }

    @Test
    fun s400FramesUnderAnotherKeyAreDropped() {
        val device = connect("C8:47:80:11:22:35", DeviceType.XIAOMI_SCALE_S400, key)
        XiaomiS400StandIn(device.address, "ffeeddccbbaa99887766554433221100").weigh(72.4f, 64, 480f, 512f)
        idle(15)
        assertEquals(emptyList<GenericWeightSample>(), weighIns(device))
        // A bind key of 16 hex characters, half the length of key, is rejected with null.
        assertNull(XiaomiScaleS400Protocol.normalizeBindkey("0011223344556677"))
    }

    @Test
    fun s800WeighInIsStoredOnceWithTheScaleClock() {
        val device = connect("5C:E5:0C:11:22:33", DeviceType.XIAOMI_SCALE_S800, key)
        val scale = XiaomiS800StandIn(device.address, key)
        scale.weigh(65.35f, clockSeconds = 1_700_000_000)
        // The same weight with the same scale clock is sent twice, yet single() below passes, so
        // the repeat adds no second row.
        scale.weigh(65.35f, clockSeconds = 1_700_000_000)
        idle()
        val stored = weighIns(device).single()
        assertEquals(65.35f, stored.weightKg, 0.001f)
        assertEquals(1_700_000_000_000L, stored.timestamp)
    }

    @Test
    fun okokSettledReadingIsStoredOnce() {
        val device = connect("A4:C1:38:11:22:33", DeviceType.OKOK_SCALE)
        OkOkScaleStandIn(device.address).weigh(58.9f, 530.4f)
        idle()
        val stored = weighIns(device).single()
        assertEquals(58.9f, stored.weightKg, 0.001f)
        // 530.4 ohm is stored as 530.
        assertEquals(530, stored.impedanceOhm)
    }

    @Test
    fun yunmaiGetsProfileAndStartThenStoresTheResultFrame() {
        val scale = YunmaiScaleStandIn("D0:3E:7D:11:22:33")
        // connect() has already asserted INITIALIZED, so the writes checked next are the whole
        // handshake; byte 1 of each write is read as its command value.
        val device = connect(scale.address, DeviceType.YUNMAI_SCALE)
        // Profile (height 175 cm), clock, then the start command, each acknowledged
        assertEquals(listOf(0x12, 0x0D, 0x05), scale.writes.map { it[1].toInt() })
        // Byte 8 of the first write holds the height, masked with 0xFF so that it is read
        // unsigned.
        assertEquals(175, scale.writes[0][8].toInt() and 0xFF)
        scale.weigh(81.25f, resistanceOhm = 498, bodyFatPercent = 21.5f, clockSeconds = 1_700_000_100)
        idle()
        val stored = weighIns(device).single()
        assertEquals(81.25f, stored.weightKg, 0.001f)
        assertEquals(498, stored.impedanceOhm)
        assertEquals(1_700_000_100_000L, stored.timestamp)
    }
}
