/*
 * Holds one day's health figures for the Today screen as a single data class, one nested data
 * class per metric. Each metric section is nullable and can be absent on its own, while nap counts
 * are always present. The nested types carry plain values only and compute nothing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.LocalDate
import java.util.ArrayList
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeMetricDetailRepository.GoalProgress
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.StressData

/**
 * Immutable snapshot of one day's health data for the Today screen.
 */
data class TodaySnapshot(
    val day: LocalDate,

    val devices: List<GBDevice>,
    val availableIds: Set<VitaBridgeTodayLayoutEngine.TodayCardId>,

    val kcal: KcalData?,
    val hr: HrData?,
    val sleep: SleepData?,
    val hrv: HrvData?,
    val steps: StepsData?,
    val distance: DistanceData?,
    val activeTime: ActiveTimeData?,
    val stress: StressData?,
    val spo2: Spo2Data?,
    val weight: WeightData?,
    val workout: WorkoutData?,

    val goals: GoalsData?,

    val napCount: Int,
    val napMinutes: Int,
    val naps: ArrayList<NapData>,
    val stressMin: Int?,
    val stressMax: Int?,
) {
    data class KcalData(val total: Int, val active: Int, val resting: Int)
    data class HrData(val latest: Int, val resting: Int, val min: Int, val max: Int, val avg: Int)
    /**
     * The main-prefixed fields are nullable and sit beside the always-present totals, so each can
     * be left empty on its own; stages lists timed segments in epoch milliseconds.
     */
    data class SleepData(
        val totalMinutes: Int,
        val score: Int,
        val deepMinutes: Int,
        val lightMinutes: Int,
        val remMinutes: Int,
        val awakeMinutes: Int,
        val startEpochMs: Long?,
        val endEpochMs: Long?,
        val awakeCount: Int,
        val stages: List<SleepStageSegment>,
        val mainTotalMinutes: Int?,
        val mainDeepMinutes: Int?,
        val mainLightMinutes: Int?,
        val mainRemMinutes: Int?,
        val mainAwakeMinutes: Int?,
        val mainAwakeCount: Int?,
        val isNapOnly: Boolean,
    )
    /**
     * The stage is a free String, so any label is accepted; start and end are epoch milliseconds,
     * and nothing checks that end follows start.
     */
    data class SleepStageSegment(
        val stage: String,
        val startEpochMs: Long,
        val endEpochMs: Long,
    )
    data class HrvData(val weeklyAverage: Int, val lastNight: Int)
    data class StepsData(val total: Int, val goal: Int)
    data class DistanceData(val meters: Float, val goalMeters: Int)
    data class ActiveTimeData(val minutes: Int, val goalMinutes: Int)
    data class Spo2Data(val latest: Int, val lowest: Int)
    /**
     * Body fat, muscle mass and the seven-day delta are each optional; sparkPoints is a mutable
     * ArrayList, and copy() shares that same list instance.
     */
    data class WeightData(
        val weightKg: Float,
        val bodyFatPercent: Float?,
        val muscleMassKg: Float?,
        val timestampMs: Long,
        val delta7dKg: Float?,
        val sparkPoints: ArrayList<Float>,
    )
    data class WorkoutData(
        val raw: UnifiedWorkout,
        val title: String,
        val meta: String,
        val calories: Int?,
        val source: String,
        val isStrength: Boolean,
    )
    /**
     * durationMinutes is stored beside the start and end times rather than computed from them, so
     * nothing ties the three together.
     */
    data class NapData(
        val startEpochMs: Long,
        val endEpochMs: Long,
        val durationMinutes: Int,
        val source: String?,
        val isLocal: Boolean,
    )

    /**
     * metCount and totalCount are stored values, not counted from items or progress.
     */
    data class GoalsData(
        val items: List<GoalRowItem>,
        val progress: ArrayList<GoalProgress>,
        val metCount: Int,
        val totalCount: Int,
        val streakDays: Int,
    )

    data class GoalRowItem(
        val label: String,
        val valueText: String,
        val targetText: String,
        val fraction: Float,
        val colorRes: Int,
    )
}
