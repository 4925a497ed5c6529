/*
 * Checks the daily energy estimate and the choice of resting heart rate. The first test puts sex,
 * height and birth date in prefs and an 80 kg weight sample from a scale device an hour back.
 * loadUserProfile picks up that weight, and estimateBmr and estimateDailyEnergy are compared with
 * hand-worked figures. The second test checks the order in which
 * VitaBridgeRestingHrEstimator.resolve falls back between sources, and checks readHealthConnect
 * against records inserted through HealthConnectStandIn.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class VitaBridgeEnergyAndRestingHrTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    private val zone = ZoneId.systemDefault()

    /**
     * Builds a UnifiedWorkout whose end is start plus minutes * 60_000 ms, with the given category
     * and kcal; the other fields are fixed.
     */
    private fun workout(category: WorkoutCategory, start: Long, minutes: Int, kcal: Int?) = UnifiedWorkout(
        "w", "Workout", category, start, start + minutes * 60_000L, minutes, null, "test", false, null, null, 1,
        null, null, emptyList(), null, false, kcal, null, null, null, importedTrackPath = null, avgCadenceSpm = null,
    )

    @Test
    fun dailyEnergyUsesTheScaleWeightOfTheProfileAndSpreadsWorkoutsOverTheirHours() {
        GBApplication.getPrefs().preferences.edit()
            .putString("activity_user_gender", "1").putString("activity_user_height_cm", "180")
            .putString("activity_user_date_of_birth", LocalDate.now().minusYears(30).minusDays(1).toString()).apply()
        val scale = GBDevice("C8:47:80:00:00:02", "Scale", null, DeviceType.YUNMAI_SCALE)
        app.deviceManager.add(scale)
        GBApplication.acquireDB().use { db ->
            GenericWeightSampleProvider(scale, db.daoSession).addSample(GenericWeightSample().apply {
                // The sample is one hour old, so it counts as the latest scale weight.
                timestamp = System.currentTimeMillis() - 3_600_000L
                weightKg = 80f
            })
        }
        val profile = loadUserProfile(app)
        assertEquals(80.0, profile.weightKg, 0.01)
        // Mifflin-St Jeor for a 30-year-old man of 180 cm and 80 kg: 1125 + 800 - 150 + 5.
        assertEquals(1780.0, estimateBmr(profile).kcalPerDay, 0.5)

        val day = LocalDate.of(2025, 3, 10)
        // The run covers 10:30 to 11:30 local time.
        val start = day.atTime(10, 30).atZone(zone).toInstant().toEpochMilli()
        val hourly = FloatArray(24).also { it[10] = 40f; it[12] = 30f }
        // The 720 passed here yields the half-day BMR of 890 asserted below.
        val estimate = estimateDailyEnergy(day, profile, 720, hourly, listOf(workout(WorkoutCategory.RUNNING, start, 60, 300)), zone)
        // Half the day's BMR, the 300 kcal run split over hours 10 and 11, and only the uncovered
        // half of hour 10's 40 kcal next to hour 12's 30.
        assertEquals(890, estimate.restingKcal)
        assertEquals(300, estimate.workoutKcal)
        assertEquals(50, estimate.neatKcal)
        // 890 resting + 300 workout + 50 NEAT = 1240.
        assertEquals(890 + 350, estimate.totalKcal)
        // Hour 10 holds 150 of the run's 300 kcal plus the 20 uncovered kcal of the hourly 40.
        assertEquals(150f + 20f, estimate.hourlyActive[10], 0.01f)
    }

    @Test
    fun restingHeartRateComesFromTheSensorThenHealthConnectThenTheLowSamples() = runBlocking {
        val now = Instant.now()
        // A valid sensor value of 55 wins over the Health Connect value of 70.
        assertEquals(55, VitaBridgeRestingHrEstimator.resolve(55, { 70 }, listOf(90)))
        // 400 is not accepted, so the Health Connect value of 62 is used.
        assertEquals(62, VitaBridgeRestingHrEstimator.resolve(400, { 62 }, listOf(90)))
        // The tenth percentile of the day's readings, interpolated: 50 + 0.5 * (55 - 50).
        assertEquals(53, VitaBridgeRestingHrEstimator.resolve(null, { null }, listOf(80, 62, 50, 55, 70, 60)))
        // No sensor value, a Health Connect value of 0 and no samples give null; 0 is not taken as
        // a reading.
        assertNull(VitaBridgeRestingHrEstimator.resolve(null, { 0 }, emptyList()))

        // Only the permissions that mention READ_RESTING_HEART_RATE are granted.
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app).filter { "READ_RESTING_HEART_RATE" in it })
        // The records are inserted under another package's origin.
        HealthConnectStandIn.actingAs("com.example.watch") {
            runBlocking {
                HealthConnectClient.getOrCreate(app).insertRecords(listOf(
                    RestingHeartRateRecord(now.minusSeconds(7200), ZoneOffset.UTC, 58, Metadata.manualEntry()),
                    RestingHeartRateRecord(now.minusSeconds(600), ZoneOffset.UTC, 57, Metadata.manualEntry()),
                ))
            }
        }
        val read = VitaBridgeRestingHrEstimator.readHealthConnect(app, now.epochSecond - 86400, now.epochSecond)
        // Of 58 two hours ago and 57 ten minutes ago, the newer 57 is returned.
        assertEquals(57, read)
        // The Health Connect value is used before the day's samples.
        assertEquals(57, VitaBridgeRestingHrEstimator.resolve(null, { read }, listOf(80)))
    }
}
