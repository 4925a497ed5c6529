/*
 * Checks that devices and weight samples persist. A device added through the application's
 * DeviceManager is found by a freshly built DeviceManager and is gone after removal. Weight
 * samples written through one database handle are read back through a read-only one, filtered by
 * device and time.
 */
package nodomain.freeyourgadget.gadgetbridge.devices

import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceStoreTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    @Test
    fun addedDeviceIsStoredAndReadBackByANewManager() {
        // The address is upper case here but is looked up in lower case below, so the lookup has
        // to match addresses regardless of case. The third argument, "Bathroom", is what
        // aliasOrName returns.
        val device = GBDevice("AA:BB:CC:DD:EE:01", "Scale", "Bathroom", DeviceType.UNKNOWN)
        app.deviceManager.add(device)

        val reloaded = DeviceManager(app).getDeviceByAddress("aa:bb:cc:dd:ee:01")!!
        assertEquals("Bathroom", reloaded.aliasOrName)
        assertEquals(DeviceType.UNKNOWN, reloaded.type)

        app.deviceManager.remove(device)
        assertNull(DeviceManager(app).getDeviceByAddress(device.address))
    }

    @Test
    fun samplesAreReadBackByTimeRangeAndDevice() {
        val scale = GBDevice("AA:BB:CC:DD:EE:02", "Scale", null, DeviceType.UNKNOWN)
        val other = GBDevice("AA:BB:CC:DD:EE:03", "Other", null, DeviceType.UNKNOWN)
        fun sample(time: Long, kg: Float) = GenericWeightSample().apply { timestamp = time; weightKg = kg }
        // The scale's samples are added out of time order, yet the query below expects them sorted
        // by timestamp. The other device's sample at 1500 must not show up in the scale's
        // 1000-2000 range.
        GBApplication.acquireDB().use { db ->
            GenericWeightSampleProvider(scale, db.daoSession).addSamples(listOf(sample(3000, 71f), sample(1000, 70f), sample(2000, 70.5f)))
            GenericWeightSampleProvider(other, db.daoSession).addSample(sample(1500, 90f))
        }
        GBApplication.acquireDbReadOnly().use { db ->
            val provider = GenericWeightSampleProvider(scale, db.daoSession)
            // Both bounds are inclusive: the samples at 1000 and 2000 are returned, the one at
            // 3000 is not.
            assertEquals(listOf(70f, 70.5f), provider.getAllSamples(1000, 2000).map { it.weightKg })
            assertEquals(3000L, provider.latestSample.timestamp)
            // getLatestSample(2999) gives the newest sample at or before 2999, which is the one at
            // 2000.
            assertEquals(2000L, provider.getLatestSample(2999).timestamp)
            assertEquals(listOf(90f), GenericWeightSampleProvider(other, db.daoSession).getAllSamples(0, 5000).map { it.weightKg })
        }
    }
}
