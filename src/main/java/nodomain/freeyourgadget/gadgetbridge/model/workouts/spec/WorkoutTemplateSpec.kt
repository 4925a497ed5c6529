/*
 * What a device accepts in a workout template: its sports, each with the step types, durations and
 * targets it supports, repeat limits and multi-sport legs, and the name and note lengths.
 */
package nodomain.freeyourgadget.gadgetbridge.model.workouts.spec

import androidx.annotation.StringRes
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutDurationType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutStepType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTargetType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises.JsonWorkoutExerciseCatalog

data class WorkoutTemplateSpec(
    val sports: Map<ActivityKind, SportSpec>,
    val nameMaxLength: Int,
    val noteMaxLength: Int,
    val exerciseCatalog: JsonWorkoutExerciseCatalog? = null,
)

data class SportSpec(
    val steps: Map<WorkoutStepType, StepSpec>,
    val repeat: RepeatSpec? = null,
    val legs: LegSpec? = null,
) {
    val stepTypes: Set<WorkoutStepType> get() = steps.keys

    fun stepSpec(type: WorkoutStepType): StepSpec = steps.getValue(type)
}

/** Inclusive limits of a repeat group's count. */
data class RepeatSpec(val min: Int, val max: Int)

/** The sports a leg of a multi-sport workout may have. */
data class LegSpec(val sports: Set<ActivityKind>)

data class StepSpec(
    val durations: List<DurationOption>,
    val primaryTargets: List<TargetOption>,
    val secondaryTargets: List<TargetOption> = emptyList(),
    val fields: StepFields = StepFields(),
)

/** A step's extra fields: an exercise (with its label), optionally from one list of the catalog. */
data class StepFields(@StringRes val exerciseLabel: Int? = null, val exerciseList: String? = null)

/** A duration kind a step may have, its bound, and whether it may be open-ended. */
data class DurationOption(val type: WorkoutDurationType, val value: ValueSpec? = null, val plus: Boolean = false)

data class TargetOption(val type: WorkoutTargetType, val value: ValueSpec? = null)

/** The values a duration or target accepts; all bounds are inclusive. */
sealed class ValueSpec {
    data class Range(val min: Int, val max: Int) : ValueSpec()
    data class Time(val min: Int, val max: Int) : ValueSpec()
    data class Pace(val min: Int, val max: Int) : ValueSpec()
    data class Zone(val max: Int) : ValueSpec()
    data class EnumValues(val values: List<Enum<*>>) : ValueSpec()
    data class PairRange(val inner: ValueSpec) : ValueSpec()
}

/** A problem found in a template: a string resource, and the step it concerns (null for the template). */
data class WorkoutValidationIssue(@StringRes val res: Int, val localId: Int?)
