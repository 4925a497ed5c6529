/*
 * Turns timestamped samples into fixed-length float arrays and segment lists for widget charts,
 * with NaN marking any slot that has no data. latestPerBucket is the core for day- and week-sized
 * slots counted back from an end date in a caller-supplied zone. bucketAverages and hoursStarted
 * instead work within a single day in the system default zone, through secondOfDay. laneStretches
 * merges per-minute stage samples into runs. All functions are stateless companion helpers.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Aligns stored time-series to fixed x-slots.
 *
 * No carry-forward: slots without a sample stay NaN (drawn as gaps).
 */
class WidgetHistory : DeviceWidgetsProvider {

    companion object {
        /** Empty progress gauge. */
        val EMPTY = GaugeSpec.Progress(0, -1f)


        /**
         * One slot per calendar day, NaN where missing. Daily metrics pick the latest
         * sample per day.
         */
        fun dailyLatest(history: List<TimedValue>, end: LocalDate,
                        days: Int, zone: ZoneId
        ) = latestPerBucket(history, end, days, 1, zone)

        /**
         * One slot per seven-day period over twelve periods, the latest sample in each,
         * NaN where missing.
         */
        fun weeklyLatest(end: LocalDate, zone: ZoneId, list: List<TimedValue>) = latestPerBucket(list, end, 12, 7, zone)

        /**
         * Day-stage lane samples, one per minute, merged into contiguous runs: a sample
         * of the same lane at most two minutes after a run's end extends the run.
         */
        fun laneStretches(samples: List<Pair<Long, Int>>): ArrayList<HypnogramSegment> {
            val out = ArrayList<HypnogramSegment>()
            var current: HypnogramSegment? = null
            // Sorting is needed because each sample is compared only with the current run's end.
            // Each sample covers 60 s. Lane samples at 0 and 120 give the run [0, 180], since 120
            // − 60 = 60 ≤ 120. A later sample at 400 is 220 s past 180, so it starts a new run.
            for ((second, lane) in samples.sortedBy { it.first }) {
                if (current != null && current.lane == lane && second - current.end <= 120L) {
                    current = current.copy(end = second + 60L)
                    continue
                }
                if (current != null) {
                    out.add(current)
                }
                current = HypnogramSegment(lane, second, second + 60L)
            }
            if (current != null) {
                out.add(current)
            }
            return out
        }

        /**
         * Hours of [startSeconds]'s day begun by [nowSeconds]: 0 before the start,
         * 24 once the day is over.
         */
        fun hoursStarted(startSeconds: Long, nowSeconds: Long): Int {
            val started = Instant.ofEpochSecond(startSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
            val elapsed = secondOfDay(nowSeconds, started)
            return when {
                // Same calendar day: hours begun so far, at most 24.
                elapsed >= 0 -> (elapsed / 3600 + 1).coerceAtMost(24)
                // Another day, before the start: none begun.
                nowSeconds < startSeconds -> 0
                else -> 24
            }
        }

        /**
         * Averages of the [history] samples on [startEpochSeconds]'s day, bucketed by
         * second of day into [slotSeconds]-long slots.
         *
         * @return one average per bucket; NaN where no sample fell into it.
         */
        fun bucketAverages(
            bucketCount: Int, startEpochSeconds: Long,
            slotSeconds: Long, history: List<TimedValue>
        ): FloatArray {
            val day = Instant.ofEpochSecond(startEpochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
            val sums = FloatArray(bucketCount)
            val counts = IntArray(bucketCount)
            for ((epochSeconds, value) in history) {
                val second = secondOfDay(epochSeconds, day)
                if (second < 0) continue   // not on this day
                // With slotSeconds 3600, a sample at second 5400 falls into bucket 1. Seconds past
                // the last bucket are dropped, not clamped.
                val bucket = (second / slotSeconds).toInt()
                if (bucket >= bucketCount) continue
                sums[bucket] += value
                counts[bucket]++
            }
            return FloatArray(bucketCount) { bucket ->
                if (counts[bucket] > 0) sums[bucket] / counts[bucket] else Float.NaN
            }
        }

        fun latestPerBucket(history: List<TimedValue>, end: LocalDate, bucketCount: Int, bucketDays: Int, zone: ZoneId): FloatArray {
            val out = FloatArray(bucketCount) { Float.NaN }
            // Long.MIN_VALUE makes the first sample that reaches a slot always win.
            val bestAt = LongArray(bucketCount) { Long.MIN_VALUE }
            for ((epochSeconds, value) in history) {
                val date = Instant.ofEpochSecond(epochSeconds).atZone(zone).toLocalDate()
                // Samples dated after end give a negative age and are skipped.
                val age = ChronoUnit.DAYS.between(date, end)
                if (age < 0) continue
                // Slot 0 is the oldest. With 12 buckets of 7 days, ages 0–6 map to slot 11, age 83
                // maps to slot 0, and age 84 gives −1 and is dropped.
                val slot = bucketCount - 1 - (age / bucketDays).toInt()
                if (slot < 0) continue
                // >= not >: of samples at the same instant, the later one in the list wins
                if (epochSeconds >= bestAt[slot]) {
                    bestAt[slot] = epochSeconds
                    out[slot] = value
                }
            }
            return out
        }

        /** Second of day of [epochSeconds] in the system zone, -1 when it falls on a day other than [day]. */
        fun secondOfDay(epochSeconds: Long, day: LocalDate): Int {
            val moment = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault())
            // A matching day yields 0 to 86399. The −1 for other days is what callers test with a
            // negative check.
            return if (moment.toLocalDate() == day) moment.toLocalTime().toSecondOfDay() else -1
        }
    }
}
