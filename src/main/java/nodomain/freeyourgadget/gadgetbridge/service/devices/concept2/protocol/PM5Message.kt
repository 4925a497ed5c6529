/*
 * Groups immutable value types for Concept2 PM5 readings: workout summaries, live status,
 * per-stroke data and per-split data, with units spelled out in field names (seconds, meters,
 * pound-force, joules, watts). They hold no logic. Because they are data classes, each gets
 * equals, hashCode, copy and toString from its constructor properties, so two readings with equal
 * fields compare equal. Nullable fields mark values that may be absent, and every reader must
 * check them before use.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.concept2.protocol

/**
 * Has no members of its own. The nested classes are not inner, so they are created as
 * PM5Message.StrokeData(...) without any PM5Message instance.
 */
class PM5Message {
        data class WorkoutSummary(
            val logDate: PM5LogDate,
            val elapsedSeconds: Double,
            val distanceMeters: Double,
            val averageStrokeRate: Short,
            val endingHeartRate: Int?,
            val averageHeartRate: Int?,
            val minHeartRate: Int?,
            val maxHeartRate: Int?,
            val averageDragFactor: Short,
            val recoveryHeartRate: Int?,
            val workoutType: PM5WorkoutType?,
            val averagePaceSeconds: Double?
        )

        /**
         * Its only field in common with WorkoutSummary and AdditionalSummary2 is logDate. Here
         * averagePowerWatts is a non-null Int, unlike in AdditionalStatus1 and AdditionalStatus2.
         */
        data class AdditionalSummary(
            val logDate: PM5LogDate,
            val intervalType: PM5IntervalType?,
            val splitSize: Int,
            val splitCount: Short,
            val totalCalories: Int,
            val averagePowerWatts: Int,
            val totalRestDistanceMeters: Int,
            val intervalRestTimeSeconds: Int,
            val averageCaloriesPerHour: Int
        )

        data class AdditionalSummary2(
            val logDate: PM5LogDate,
            val averagePaceSeconds: Double,
            val gameId: Int,
            val verified: Boolean,
            val gameScore: Int,
            val ergMachineType: Short
        )

        /**
         * workPerStrokeJoules is the only nullable field in this type, so every other value must
         * be supplied.
         */
        data class StrokeData(
            val elapsedSeconds: Double,
            val distanceMeters: Double,
            val driveLengthMeters: Double,
            val driveTimeSeconds: Double,
            val recoveryTimeSeconds: Double,
            val strokeDistanceMeters: Double,
            val peakDriveForceLbf: Double,
            val averageDriveForceLbf: Double,
            val workPerStrokeJoules: Double?,
            val strokeCount: Int
        )

        /**
         * ergMachineType is Int? here and in AdditionalSplitData but a non-null Short in
         * AdditionalSummary2. Code that copies it between these types must convert the value and
         * handle null.
         */
        data class AdditionalStatus1(
            val elapsedSeconds: Double,
            val speedMetersPerSecond: Double,
            val strokeRate: Short,
            val heartRate: Int?,
            val currentPaceSeconds: Double,
            val averagePaceSeconds: Double,
            val restDistanceMeters: Int,
            val restTimeSeconds: Double,
            val averagePowerWatts: Int?,
            val ergMachineType: Int?
        )

        data class AdditionalStatus2(
            val elapsedSeconds: Double,
            val intervalCount: Short,
            val averagePowerWatts: Int?,
            val totalCalories: Int,
            val splitAveragePaceSeconds: Double,
            val splitAveragePowerWatts: Int,
            val splitAverageCaloriesPerHour: Int,
            val lastSplitTimeSeconds: Double,
            val lastSplitDistanceMeters: Int
        )

        /**
         * restTimeSeconds is a whole Int here, while the field of the same name in
         * AdditionalStatus1 is a Double.
         */
        data class SplitData(
            val elapsedSeconds: Double,
            val distanceMeters: Double,
            val splitTimeSeconds: Double,
            val splitDistanceMeters: Int,
            val restTimeSeconds: Int,
            val restDistanceMeters: Int,
            val intervalType: PM5IntervalType?,
            val number: Short
        )

        /**
         * workHeartRate and restHeartRate are separately nullable, so either one may be missing
         * while the other is present.
         */
        data class AdditionalSplitData(
            val elapsedSeconds: Double,
            val averageStrokeRate: Short,
            val workHeartRate: Int?,
            val restHeartRate: Int?,
            val averagePaceSeconds: Double,
            val totalCalories: Int,
            val averageCaloriesPerHour: Int,
            val speedMetersPerSecond: Double,
            val powerWatts: Int,
            val averageDragFactor: Short,
            val number: Short,
            val ergMachineType: Int?
        )

        /**
         * All six enum-typed fields are nullable and may each be null, while the numeric fields
         * are always present.
         */
        data class GeneralStatus(
            val elapsedSeconds: Double,
            val distanceMeters: Double,
            val workoutType: PM5WorkoutType?,
            val intervalType: PM5IntervalType?,
            val workoutState: PM5WorkoutState?,
            val rowingState: PM5RowingState?,
            val strokeState: PM5StrokeState?,
            val totalWorkDistanceMeters: Int,
            // Unscaled duration value as reported by the device
            val workoutDurationRaw: Int,
            val durationType: PM5DurationType?,
            val dragFactor: Short,
        )
}
