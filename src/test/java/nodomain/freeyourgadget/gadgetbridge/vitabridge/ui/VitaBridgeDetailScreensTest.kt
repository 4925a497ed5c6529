package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractDeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.SampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDetailRange
import nodomain.freeyourgadget.gadgetbridge.vitabridge.RowGoalState
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeMetricDetailRepository
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VitaBridgeDetailScreensTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    private val zone = ZoneId.systemDefault()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private class Minute(private val ts: Int, private val steps: Int) : ActivitySample {
        override fun getTimestamp() = ts
        override fun getKind() = ActivityKind.WALKING
        override fun getRawKind() = ActivityKind.WALKING.code
        override fun getSteps() = steps
        override fun getHeartRate() = 0
        override fun getDistanceCm() = 0
        override fun getActiveCalories() = 0
    }

    /** A step counter whose samples live in memory; the screens read it like any device. */
    private fun stepCounter(samples: List<ActivitySample>): GBDevice {
        val provider = object : SampleProvider<ActivitySample> {
            override fun getAllActivitySamples(from: Int, to: Int) = samples.filter { it.timestamp in from..to }
            override fun getAllActivitySamplesHighRes(from: Int, to: Int) = getAllActivitySamples(from, to)
            override fun hasHighResData() = false
            override fun getActivitySamples(from: Int, to: Int) = getAllActivitySamples(from, to)
            override fun addGBActivitySamples(activitySamples: Array<ActivitySample>) {}
            override fun createActivitySample(): ActivitySample = throw UnsupportedOperationException()
            override fun normalizeType(rawType: Int) = ActivityKind.fromCode(rawType)
            override fun getLatestActivitySample() = samples.last()
            override fun getFirstActivitySample() = samples.first()
        }
        val coordinator = object : AbstractDeviceCoordinator() {
            override fun getManufacturer() = "Test"
            override fun getDeviceNameResource() = 0
            override fun getDefaultIconResource() = 0
            override fun createDeviceSupport(device: GBDevice): DeviceSupport = throw UnsupportedOperationException()
            override fun supportsStepCounter(device: GBDevice) = true
            override fun getSampleProvider(device: GBDevice, session: DaoSession) = provider
        }
        return object : GBDevice("AA:00:00:00:00:07", "Band", null, DeviceType.UNKNOWN) {
            override fun getDeviceCoordinator() = coordinator
        }
    }

    @Test
    fun weightDetailListsTheWeighInsWithTheCarriedBodyFat() {
        val scale = GBDevice("C8:47:80:00:00:03", "Scale", null, DeviceType.YUNMAI_SCALE)
        app.deviceManager.add(scale)
        fun sample(daysAgo: Long, kg: Float, ohm: Int?) = GenericWeightSample().apply {
            timestamp = LocalDate.now(zone).minusDays(daysAgo).atTime(7, 0).atZone(zone).toInstant().toEpochMilli()
            weightKg = kg
            impedanceOhm = ohm
        }
        GBApplication.acquireDB().use { db ->
            GenericWeightSampleProvider(scale, db.daoSession).addSamples(listOf(sample(5, 81.0f, 500), sample(1, 80.2f, null)))
        }
        val activity = Robolectric.buildActivity(
            VitaBridgeWeightDetailActivity::class.java,
            VitaBridgeWeightDetailActivity.createIntent(app, LocalDate.now(zone)),
        ).setup().get()
        idle()
        val shown = texts(activity.window.decorView)
        val latest = shown.first { it.contains("80.2 kg") }
        // The newest weigh-in measured no impedance, so its body fat is carried from the one before.
        assertTrue(latest, latest.contains("from "))
        assertTrue(shown.toString(), shown.any { it.contains("Change −0.8 kg") })
    }
}
