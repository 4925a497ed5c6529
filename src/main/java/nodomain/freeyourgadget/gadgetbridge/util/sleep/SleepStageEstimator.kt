/*
 * Estimates sleep sessions and their stages from raw sleep minutes. `of` lays the minutes on a
 * grid of one position per minute (positions without a minute are unmeasured). `scoreSleepWake`
 * marks each measured minute asleep or awake from the weighted movement around it. `findBreaks`
 * finds the long stretches without sleep that part episodes, `findBlocks` the episodes between
 * them with enough sleep, and `sessionOf` labels an episode's minutes with stages: still minutes
 * whose heart rate lies in the lowest quantile of the session's still minutes are deep, sleep
 * minutes in the highest REM, the other sleep light.
 */
package nodomain.freeyourgadget.gadgetbridge.util.sleep

import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

object SleepStageEstimator {
    /** Minutes from [start] on, one position each. */
    class Segment(
        val start: Instant,
        val classes: List<SleepMinuteKind>,
        val movement: FloatArray,
        val heartRate: Array<Int?>,
    ) {
        fun timeAt(position: Int): Instant = start.plusSeconds(position * 60L)
    }

    /** Per position: asleep (true), awake (false) or unmeasured (null). */
    class Night(val asleep: Array<Boolean?>)

    /** A sleep episode: positions [onset, end). */
    class Block(val onset: Int, val end: Int)

    /** Weights of the movement of the minutes from two before to two after a minute. */
    private val WEIGHTS = floatArrayOf(0.15f, 0.2f, 0.3f, 0.2f, 0.15f)

    /** Null when no minute holds measurements. */
    @JvmStatic
    fun of(minutes: List<SleepMinute>): Segment? {
        if (minutes.none { it.kind == SleepMinuteKind.RAW }) return null
        val start = minutes.minOf { it.time }.truncatedTo(ChronoUnit.MINUTES)
        val size = Duration.between(start, minutes.maxOf { it.time }).toMinutes().toInt() + 1
        val classes = MutableList(size) { SleepMinuteKind.UNMEASURABLE }
        val movement = FloatArray(size)
        val heartRate = arrayOfNulls<Int>(size)
        for (minute in minutes) {
            val position = Duration.between(start, minute.time).toMinutes().toInt()
            if (minute.kind != SleepMinuteKind.RAW || classes[position] == SleepMinuteKind.RAW) continue
            classes[position] = SleepMinuteKind.RAW
            movement[position] = minute.movement
            heartRate[position] = minute.heartRate
        }
        return Segment(start, classes, movement, heartRate)
    }

    @JvmStatic
    fun scoreSleepWake(segment: Segment, cfg: SleepEstimatorConfig): Night {
        val size = segment.classes.size
        return Night(Array(size) { i ->
            if (segment.classes[i] != SleepMinuteKind.RAW) return@Array null
            var weighted = 0f
            for (k in WEIGHTS.indices) {
                val j = i + k - 2
                if (j in 0 until size && segment.classes[j] == SleepMinuteKind.RAW) {
                    weighted += WEIGHTS[k] * segment.movement[j]
                }
            }
            weighted < cfg.wakeMovement
        })
    }

    /** Stretches of at least cfg.breakMinutes positions that are not asleep, in order. */
    @JvmStatic
    fun findBreaks(night: Night, cfg: SleepEstimatorConfig): List<LabelSpan> {
        val breaks = ArrayList<LabelSpan>()
        var runStart = -1
        for (i in 0..night.asleep.size) {
            val asleep = i < night.asleep.size && night.asleep[i] == true
            if (!asleep && i < night.asleep.size) {
                if (runStart < 0) runStart = i
            } else if (runStart >= 0) {
                if (i - runStart >= cfg.breakMinutes) breaks.add(LabelSpan(runStart, i))
                runStart = -1
            }
        }
        return breaks
    }

    /** The episodes around and between the breaks, from their first to their last sleep minute. */
    @JvmStatic
    fun findBlocks(night: Night, breaks: List<LabelSpan>, cfg: SleepEstimatorConfig): List<Block> {
        val bounds = ArrayList<Int>()
        bounds.add(0)
        for (span in breaks) {
            bounds.add(span.start)
            bounds.add(span.end)
        }
        bounds.add(night.asleep.size)
        val blocks = ArrayList<Block>()
        for (k in bounds.indices step 2) {
            val sleeping = (bounds[k] until bounds[k + 1]).filter { night.asleep[it] == true }
            if (sleeping.size >= cfg.minSleepMinutes) {
                blocks.add(Block(sleeping.first(), sleeping.last() + 1))
            }
        }
        return blocks
    }

    @JvmStatic
    fun sessionOf(segment: Segment, night: Night, block: Block, cfg: SleepEstimatorConfig): EstimatedSleepSession {
        val rates = (block.onset until block.end)
            .filter { night.asleep[it] == true && segment.movement[it] == 0f }
            .mapNotNull { segment.heartRate[it] }
            .sorted()
        val deepThreshold = quantile(rates, cfg.deepQuantile)
        val remThreshold = quantile(rates, cfg.remQuantile)
        val stages = (block.onset until block.end).map { i ->
            val heartRate = segment.heartRate[i]
            when {
                night.asleep[i] == null -> SleepStage.UNMEASURABLE
                night.asleep[i] == false -> SleepStage.AWAKE
                heartRate == null -> SleepStage.LIGHT
                heartRate <= deepThreshold && segment.movement[i] == 0f -> SleepStage.DEEP
                heartRate >= remThreshold -> SleepStage.REM
                else -> SleepStage.LIGHT
            }
        }
        val spans = ArrayList<EstimatedStageSpan>()
        var runStart = 0
        for (k in 1..stages.size) {
            if (k == stages.size || stages[k] != stages[runStart]) {
                spans.add(EstimatedStageSpan(segment.timeAt(block.onset + runStart), segment.timeAt(block.onset + k), stages[runStart]))
                runStart = k
            }
        }
        return EstimatedSleepSession(
            segment.timeAt(block.onset),
            segment.timeAt(block.end),
            false,
            spans,
            stages.count { it == SleepStage.LIGHT || it == SleepStage.DEEP || it == SleepStage.REM },
            stages.count { it == SleepStage.AWAKE },
            stages.count { it == SleepStage.UNMEASURABLE },
            deepThreshold,
            remThreshold,
        )
    }

    /** The value below which the share q of the sorted values lies; NaN for none (no minute is then deep or REM). */
    private fun quantile(sorted: List<Int>, q: Float): Float =
        if (sorted.isEmpty()) Float.NaN else sorted[((sorted.size - 1) * q).toInt()].toFloat()
}
