/*
 * The inputs and labels of the sleep stage estimation: one minute of raw sleep data, what kind of
 * minute it is, the stages it yields, the tuning of the estimator and a labelled span of minutes.
 */
package nodomain.freeyourgadget.gadgetbridge.util.sleep

import java.time.Instant

/** A minute of raw sleep data: movement and, when measured, heart rate. */
data class SleepMinute(val time: Instant, val kind: SleepMinuteKind, val movement: Float, val heartRate: Int?)

/** RAW minutes hold measurements; UNMEASURABLE ones (device off the wrist, no data) don't. */
enum class SleepMinuteKind(val code: Int) {
    RAW(0),
    UNMEASURABLE(1),
}

enum class SleepStage {
    AWAKE,
    LIGHT,
    DEEP,
    REM,
    UNMEASURABLE,
}

/** Positions [start, end) of a segment's minutes. */
data class LabelSpan(val start: Int, val end: Int)

class SleepEstimatorConfig(
    /** Weighted movement of a minute's window at or above which the minute is awake. */
    val wakeMovement: Float = 1.0f,
    /** Minutes awake or unmeasured in a row that part two sleep episodes. */
    val breakMinutes: Int = 30,
    /** Minutes asleep that an episode needs to become a session. */
    val minSleepMinutes: Int = 60,
    /** Heart rate quantiles of a session's still sleep minutes: at or below the first is deep, at or above the second REM. */
    val deepQuantile: Float = 0.25f,
    val remQuantile: Float = 0.75f,
)
