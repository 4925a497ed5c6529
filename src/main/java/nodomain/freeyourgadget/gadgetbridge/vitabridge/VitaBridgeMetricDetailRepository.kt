/*
 * The data behind the metric detail screen of a Today card: which device data a card reads, how a
 * day's value and its goal state are found, the payload cache and its generation, and the sleep
 * naps. loadMetricDetail (VitaBridgeMetricDetailRepositoryLoad.kt) builds the payload from these
 * parts.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader.LocalSleep
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId

object VitaBridgeMetricDetailRepository {
    /**
     * Converts a local date range and one selected day into epoch-second boundaries in the given zone,
     * and maps epoch seconds back to local dates.
     */
    internal data class Bounds(
        val first: LocalDate,
        val last: LocalDate,
        val day: LocalDate,
        val zone: ZoneId,
    ) {
        val start = first.atStartOfDay(zone).toEpochSecond()
        /**
         * Inclusive end, one second before the midnight after last, whereas dayEnd is that next
         * midnight itself.
         */
        val end = last.plusDays(1).atStartOfDay(zone).toEpochSecond() - 1
        val dayStart = day.atStartOfDay(zone).toEpochSecond()
        val dayEnd = day.plusDays(1).atStartOfDay(zone).toEpochSecond()
        fun date(epochSecond: Long): LocalDate = Instant.ofEpochSecond(epochSecond).atZone(zone).toLocalDate()
    }

    /**
     * Keys a cached detail result, and data-class equality means any differing field, including locale
     * or targets fingerprint, gives a distinct key.
     */
    internal data class CacheKey(
        val card: TodayCardId,
        val day: LocalDate,
        val range: MetricDetailRange,
        val today: LocalDate,
        val localeTag: String,
        val targetsFingerprint: String,
    )

    /**
     * Null fractions count toward neither total nor met, so [0.5, null, 1.2] gives total 2, met 1.
     */
    data class GoalProgress(val fractions: List<Float?>) {
        val total = fractions.count { it != null }
        val met = fractions.count { fraction -> fraction != null && fraction >= 1f }
    }

    /**
     * Mutable step, distance and active-time totals, all starting at zero for accumulation.
     */
    internal data class Movement(
        var steps: Long = 0,
        var km: Float = 0f,
        var activeSeconds: Long = 0,
    )

    /**
     * Holds one night's sleep summary: a total, its stage blocks, main-stage blocks and awake count.
     */
    internal data class Night(
        val total: Int,
        val stages: List<MetricMiniChart.SleepBlock>,
        val mainStages: List<MetricMiniChart.SleepBlock>,
        val awakeCount: Int,
    )

    /**
     * Pairs an integer sample value with a Long second timestamp.
     */
    internal data class Reading(val second: Long, val value: Int)

    /**
     * One dated row with an optional value, null when absent, and its goal state.
     */
    internal data class RowValue(
        val date: LocalDate,
        val value: Float?,
        val state: RowGoalState,
    )

    /**
     * Holds goal settings and support flags, and maps a card to its goal as a float.
     */
    data class Targets(
        val steps: Int,
        val km: Float,
        val active: Int,
        val sleep: Int,
        val stepLengthCm: Int,
        val supportsSteps: Boolean,
        val supportsSleep: Boolean,
    ) {
        /**
         * Cards not listed and goals of zero or less give null, so a steps goal of 0 yields null.
         */
        fun forCard(id: TodayCardId): Float? = when (id) {
            TodayCardId.SLEEP -> sleep.toFloat()
            TodayCardId.STEPS -> steps.toFloat()
            TodayCardId.DISTANCE -> km
            TodayCardId.ACTIVE_TIME -> active.toFloat()
            // Fixed at 100, independent of any setting.
            TodayCardId.SPO2 -> 100f
            else -> null
        }?.takeIf { it > 0f }
    }

    /**
     * Summarises readings as the latest value, mean, minimum, maximum and sample count.
     */
    internal data class Vitals(val latest: Int, val mean: Float, val min: Int, val max: Int, val count: Int)

    internal val log: Logger = LoggerFactory.getLogger(VitaBridgeMetricDetailRepository::class.java)

    /** Payloads by key, oldest first; loadMetricDetail keeps at most 24. */
    internal val cache = LinkedHashMap<CacheKey, MetricDetailPayload>()

    /** Raised by a forced refresh or an invalidation; a load from before it is not cached. */
    internal var generation = 0

    /** Drops every cached payload, e.g. after a sync brought new data. */
    fun invalidateCache() {
        synchronized(cache) {
            generation += 1
            cache.clear()
        }
    }

    /** The naps among the sleep sessions the devices reported, collected into [localSleep]. */
    fun loadSleepNaps(context: Context, sleepRange: IntArray, localSleep: LocalSleep): List<MetricSleepNap> =
        synchronized(localSleep) { localSleep.naps.toList() }
}
