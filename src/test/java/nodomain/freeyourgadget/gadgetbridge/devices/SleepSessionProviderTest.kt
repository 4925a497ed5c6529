/*
 * Feeds SleepSessionProvider a hand-built list of ActivitySample objects through an in-memory
 * SampleProvider. It checks how sleep minutes are grouped into sessions, how long each sleep kind
 * lasts and which session is flagged as a nap.
 */
package nodomain.freeyourgadget.gadgetbridge.devices

import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample
import org.junit.Assert.assertEquals
import org.junit.Test

class SleepSessionProviderTest {
    /**
     * A minimal ActivitySample with a timestamp in seconds and a kind. rawKind is the kind's code,
     * so normalizeType maps it back; every other metric is zero.
     */
    private class Minute(private val ts: Int, private val kind: ActivityKind) : ActivitySample {
        override fun getTimestamp() = ts
        override fun getKind() = kind
        override fun getRawKind() = kind.code
        override fun getSteps() = 0
        override fun getHeartRate() = 0
        override fun getDistanceCm() = 0
        override fun getActiveCalories() = 0
    }

    @Test
    fun sleepMinutesFormSessionsThatEndAtAWakeMinuteOrAnHourLongGap() {
        // Three hundred minutes from time 0: minutes 0-99 are light sleep and minutes 100-299 are
        // deep sleep.
        val night = (0 until 300).map { Minute(it * 60, if (it < 100) ActivityKind.LIGHT_SLEEP else ActivityKind.DEEP_SLEEP) }
        val awake = Minute(300 * 60, ActivityKind.ACTIVITY)
        // Thirty light-sleep minutes starting at 27200 s, more than two hours after the wake
        // minute at 18000 s, so they cannot join the night's session.
        val nap = (0 until 30).map { Minute(20000 + 2 * 3600 + it * 60, ActivityKind.LIGHT_SLEEP) }
        val samples = night + awake + nap
        val provider = object : SampleProvider<ActivitySample> {
            // Every query method of this provider delegates to this inclusive filter on the
            // seconds timestamp.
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

        val sessions = SleepSessionProvider(provider).getSleepSessions(0, 30000)
        assertEquals(2, sessions.size)
        val main = sessions[0]
        assertEquals(0L, main.startTime)
        // Sample times are in seconds but session times are in milliseconds: 300 × 60 s × 1000 =
        // 18,000,000 ms. That is the wake minute's time and also the end of the last deep minute.
        assertEquals(300 * 60 * 1000L, main.endTime)
        // Durations are in seconds: 100 light minutes give 6000 and 200 deep minutes give 12000.
        assertEquals(100 * 60L, main.getDuration(ActivityKind.LIGHT_SLEEP))
        assertEquals(200 * 60L, main.getDuration(ActivityKind.DEEP_SLEEP))
        assertEquals(false, main.nap)
        assertEquals(true, sessions[1].nap)
        // Only the nap ends between 20000 and 30000, because the main session ended at 18000 s.
        assertEquals(listOf(sessions[1].endTime), SleepSessionProvider(provider).getSleepSessionsEndingIn(20000, 30000).map { it.endTime })
    }
}
