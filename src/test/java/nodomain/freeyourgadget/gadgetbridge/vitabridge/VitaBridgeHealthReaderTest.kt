/*
 * Checks that VitaBridgeHealthReader reads Health Connect records that a different package wrote:
 * first a backfill with no token, then only the changes after the token that the backfill
 * returned. It also checks that VitaBridgeRecordMapper converts every supported unit to one fixed
 * unit. Writes go through HealthConnectStandIn.actingAs, so their data origin is the scale package
 * and not this app. A fixed clock and zone make the time windows and the offset strings
 * predictable.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Velocity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.HealthConnectStandIn
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class VitaBridgeHealthReaderTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * The reader gets this fixed instant as its clock, so every "now minus N seconds" record lands
     * at a known place inside the read windows.
     */
    private val now = Instant.parse("2025-03-10T08:00:00Z")
    private val zone = ZoneId.of("Europe/Berlin")

    private fun client() = HealthConnectClient.getOrCreate(app)

    /**
     * The writes inside block are credited to the scale package; runBlocking runs the suspend
     * block inside actingAs's lambda.
     */
    private fun asScaleApp(block: suspend HealthConnectClient.() -> Unit) =
        HealthConnectStandIn.actingAs("com.example.scale") { runBlocking { client().block() } }

    /**
     * A one-hour offset, so the reader prints these times with +01:00 and not in UTC.
     */
    private fun weight(kg: Double, at: Instant) = WeightRecord(at, ZoneOffset.ofHours(1), Mass.kilograms(kg), Metadata.manualEntry())

    @Test
    fun readsWhatAnotherAppWroteThenFollowsItsChanges() = runBlocking {
        // Only the declared permissions whose names contain READ_ are granted, so the reader can
        // read but the app itself holds no write grant.
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app).filter { "READ_" in it })
        asScaleApp {
            // One weight is two days old and one is an hour old; both fall inside the 7-day
            // backfill below.
            insertRecords(listOf(weight(80.0, now.minusSeconds(2 * 86400)), weight(79.5, now.minusSeconds(3600))))
            insertRecords(listOf(StepsRecord(now.minusSeconds(7200), ZoneOffset.UTC, now.minusSeconds(3600), ZoneOffset.UTC, 1234, Metadata.autoRecorded(androidx.health.connect.client.records.metadata.Device(type = 0)))))
        }
        val reader = VitaBridgeHealthReader(client(), zone) { now }

        // A null token means a backfill over the last 7 days. The result also carries
        // hcTokenAfter, which the incremental read needs.
        val first = reader.readDelta(null, 7)
        val payload = first.syncPayload!!
        assertEquals("backfill", payload.mode)
        assertEquals(listOf(80.0, 79.5), payload.records.weight.map { it.weightKg })
        assertEquals("com.example.scale", payload.records.weight[0].dataOrigin)
        // 08:00Z minus 172,800 s is 08:00Z two days earlier, written with the record's own +1 h
        // offset as 09:00+01:00.
        assertEquals("2025-03-08T09:00:00+01:00", payload.records.weight[0].time)
        assertEquals(listOf(1234L), payload.records.steps.map { it.count })
        // Only records from other packages count. The recent window keeps the one-hour-old weight
        // and the steps record but drops the two-day-old weight, which gives 2.
        assertEquals(2, reader.countRecentExternalRecords(app.packageName, 1))

        // The older weight's Health Connect id; its deletion should come back as a deletion entry.
        val gone = payload.records.weight[0].hcId
        asScaleApp {
            insertRecords(listOf(weight(79.0, now.minusSeconds(60))))
            deleteRecords(WeightRecord::class, listOf(gone), emptyList())
        }
        // Reading from the saved token returns only what happened after it: the new 79.0 weight
        // and the deletion, without repeating 79.5.
        val delta = reader.readDelta(payload.hcTokenAfter, 7).syncPayload!!
        assertEquals("incremental", delta.mode)
        assertEquals(listOf(79.0), delta.records.weight.map { it.weightKg })
        assertEquals(listOf(gone), delta.deletions.map { it.hcId })
    }

    @Test
    fun withoutReadPermissionNothingIsRead() = runBlocking {
        // Nothing is granted in this test, so readDelta flags the missing permissions and returns
        // no payload instead of failing.
        val result = VitaBridgeHealthReader(client(), zone) { now }.readDelta(null, 7)
        assertNull(result.syncPayload)
        assertEquals(true, result.missingReadPermissions)
    }

    @Test
    fun mapperNormalisesUnits() {
        val at = now.minusSeconds(60)
        val meta = Metadata.manualEntry()
        val builder = VitaBridgeRecordMapper.Builder(zone)
        // A null offset makes the mapper fall back to the zone. 176.37 lb × 0.4536 ≈ 80.0 kg.
        builder.add(WeightRecord(at, null, Mass.pounds(176.37), meta))
        // 100 W is 100 J/s; 100 × 86,400 s ÷ 4,184 J per kcal ≈ 2,065 kcal per day.
        builder.add(BasalMetabolicRateRecord(at, null, Power.watts(100.0), meta))
        // 5.5 mmol/L × about 18 mg/dL per mmol/L ≈ 99 mg/dL.
        builder.add(BloodGlucoseRecord(at, null, meta, BloodGlucose.millimolesPerLiter(5.5)))
        // (98.6 − 32) × 5/9 = 37.0 °C.
        builder.add(BodyTemperatureRecord(at, null, meta, Temperature.fahrenheit(98.6)))
        // 2.5 m/s × 3.6 = 9.0 km/h.
        builder.add(SpeedRecord(at, null, now, null, listOf(SpeedRecord.Sample(at, Velocity.metersPerSecond(2.5))), meta))
        val records = builder.build()
        assertEquals(80.0, records.weight[0].weightKg, 0.01)
        assertEquals(2065.0, records.basalMetabolicRate[0].kcalPerDay, 1.0)
        assertEquals(99.0, records.bloodGlucose[0].levelMgDl, 0.1)
        assertEquals(37.0, records.bodyTemperature[0].temperatureCelsius, 0.01)
        assertEquals(9.0, records.speed[0].samples[0].kmPerH, 0.001)
        // Without its own offset a time takes the zone's offset at that instant.
        assertEquals("2025-03-10T08:59:00+01:00", records.weight[0].time)
    }
}
