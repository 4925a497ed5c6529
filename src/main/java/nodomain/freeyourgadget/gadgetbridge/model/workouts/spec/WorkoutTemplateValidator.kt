/*
 * Workout template validation: validate walks the step tree through validateNode, whose checks
 * each return a string resource id or null.
 */
package nodomain.freeyourgadget.gadgetbridge.model.workouts.spec

import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutDuration
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutNodeType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutStepNode
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTarget
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTargetType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTemplate
import nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises.JsonWorkoutExerciseCatalog
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.EnumValues
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.Pace
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.PairRange
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.Range
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.Time
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.Zone
import nodomain.freeyourgadget.vitabridge.R

object WorkoutTemplateValidator {
    @JvmStatic
    fun validate(
        template: WorkoutTemplate,
        spec: WorkoutTemplateSpec,
    ): ArrayList<WorkoutValidationIssue> {
        // Collects all problems instead of stopping at the first, except for an unsupported
        // sport, which is returned alone because there is no sport spec to check the steps
        // against.
        val issues = ArrayList<WorkoutValidationIssue>()
        val sport = spec.sports[template.activityKind] ?: run {
            issues += WorkoutValidationIssue(R.string.workout_error_sport_not_supported, null)
            return issues
        }
        when {
            // The name checks exclude each other: a blank name is reported only as required.
            template.name.isBlank() -> issues += WorkoutValidationIssue(R.string.workout_error_name_required, null)
            template.name.length > spec.nameMaxLength -> issues += WorkoutValidationIssue(
                R.string.workout_error_name_too_long, null,
            )
        }
        // A null note is allowed; only a note longer than noteMaxLength is reported.
        val note = template.note
        if (note != null && note.length > spec.noteMaxLength) {
            issues += WorkoutValidationIssue(R.string.workout_error_note_too_long, null)
        }
        // The step count sums stepCount over the top-level nodes; a total of zero adds one
        // issue on top of whatever the node checks find.
        val leaves = template.steps.sumOf { it.stepCount() }
        when {
            leaves == 0 -> issues += WorkoutValidationIssue(R.string.workout_error_no_steps, null)
            leaves > Int.MAX_VALUE -> issues += WorkoutValidationIssue(
                R.string.workout_error_too_many_steps, null,
            )
        }

        // Every top-level node is checked against the sport picked by the template's activity
        // kind, and each issue carries the offending node's localId.
        for (node in template.steps) {
            validateNode(node, spec, sport, issues)
        }
        return issues
    }

    @JvmStatic
    fun validateNode(
        node: WorkoutStepNode,
        spec: WorkoutTemplateSpec,
        sport: SportSpec,
        out: ArrayList<WorkoutValidationIssue>,
    ) {
        // The branch is picked by the node type's ordinal, so it follows WorkoutNodeType's
        // declaration order; every issue for the node and its subtree is appended to out.
        when (node.type.ordinal) {
            // single step
            0 -> {
                val stepType = node.stepType
                // A missing or unsupported step type ends this step's checks, since the others
                // need its step spec.
                if (stepType == null || stepType !in sport.stepTypes) {
                    out += WorkoutValidationIssue(R.string.workout_error_step_type_not_supported, node.localId)
                    return
                }
                val stepSpec = sport.stepSpec(stepType)
                // The remaining checks are independent, so one step can collect up to four
                // issues: duration, target, secondary target and exercise.
                durationIssue(stepSpec, node.duration)?.let { res ->
                    out += WorkoutValidationIssue(res, node.localId)
                }
                targetIssue(
                    options = stepSpec.primaryTargets,
                    target = node.target ?: WorkoutTarget.NONE,
                    fallback = R.string.workout_error_target_not_supported,
                )?.let { res ->
                    out += WorkoutValidationIssue(res, node.localId)
                }
                secondaryTargetIssue(spec = stepSpec, node = node)?.let { res ->
                    out += WorkoutValidationIssue(res, node.localId)
                }
                exerciseIssue(
                    spec = stepSpec,
                    node = node,
                    exercises = spec.exerciseCatalog,
                )?.let { res ->
                    out += WorkoutValidationIssue(res, node.localId)
                }
            }

            // repeat group
            1 -> {
                // Repeat count limits are inclusive and a missing count is out of range; a
                // sport without repeat support still has the group's children checked.
                val repeat = sport.repeat
                if (repeat == null) {
                    out += WorkoutValidationIssue(R.string.workout_error_repeat_not_supported, node.localId)
                } else {
                    val count = node.repeatCount
                    if (count == null || count < repeat.min || count > repeat.max) {
                        out += WorkoutValidationIssue(R.string.workout_error_repeat_count_out_of_range, node.localId)
                    }
                }
                if (node.children.isEmpty()) {
                    out += WorkoutValidationIssue(R.string.workout_error_empty_group, node.localId)
                }
                for (child in node.children) {
                    // A child that is not a plain step is flagged as nested but is still
                    // validated, so its own issues are reported as well.
                    if (child.type != WorkoutNodeType.STEP) {
                        out += WorkoutValidationIssue(R.string.workout_error_nested_repeat_not_supported, child.localId)
                    }
                    validateNode(child, spec, sport, out)
                }
            }

            // leg of a multi-sport workout
            2 -> {
                // The leg is flagged when the sport has no legs, the leg has no activity kind,
                // or its kind is not among the allowed sports.
                val legSpec = sport.legs
                val legKind = node.legActivityKind
                if (legSpec == null || legKind == null || legKind !in legSpec.sports) {
                    out += WorkoutValidationIssue(R.string.workout_error_leg_not_supported, node.localId)
                }
                if (node.children.isEmpty()) {
                    out += WorkoutValidationIssue(R.string.workout_error_empty_group, node.localId)
                }
                // Children are checked against the leg's own sport; when the leg kind is
                // missing or has no spec, the parent sport is used instead.
                val legSport = legKind?.let(spec.sports::get) ?: sport
                for (child in node.children) {
                    validateNode(child, spec, legSport, out)
                }
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    // Returns the string resource id of the first problem with a step's duration, or null when
    // it is acceptable. The duration's type must be offered in spec.durations, an open-ended
    // duration (plus) is allowed only when the option allows it, and then the value is checked
    // against the option's bound.
    @JvmStatic
    fun durationIssue(
        spec: StepSpec,
        duration: WorkoutDuration?,
    ): Int? {
        val option = duration?.let { d -> spec.durations.firstOrNull { it.type == d.type } }
        return when {
            duration == null || option == null -> R.string.workout_error_duration_not_supported
            duration.plus && !option.plus -> R.string.workout_error_duration_not_supported
            else -> {
                val bound = option.value
                val value = duration.value
                // All bounds are inclusive. Zone values start at 1 whatever the bound's
                // minimum, so with max 5 the values 1 to 5 pass. Enum bounds need only some
                // value, and a PairRange bound never accepts a single duration. Example: Range
                // 60..3600 with value 30 gives workout_error_value_out_of_range.
                val ok = when (bound) {
                    // An option without a bound accepts any value, including none.
                    null -> true
                    is Range -> value != null && value in bound.min..bound.max
                    is Time -> value != null && value in bound.min..bound.max
                    is Zone -> value != null && value in 1..bound.max
                    is Pace -> value != null && value in bound.min..bound.max
                    is EnumValues -> value != null
                    is PairRange -> false
                }
                if (ok) null else R.string.workout_error_value_out_of_range
            }
        }
    }

    // Returns fallback when target's type is not among options, null when the value fits the
    // option's bound, and workout_error_value_out_of_range otherwise; an option without a
    // bound accepts any value.
    @JvmStatic
    fun targetIssue(
        options: List<TargetOption>,
        target: WorkoutTarget,
        fallback: Int,
    ): Int? {
        val option = options.firstOrNull { it.type == target.type } ?: return fallback
        // Single-value bounds check target.low, and a missing value fails. Zone values must
        // lie between 1 and bound.max. Enum bounds compare the stored string with each allowed
        // constant's name, so only an exact name matches.
        val ok = when (val bound = option.value) {
            null -> true
            is Zone -> target.zone?.let { it in 1..bound.max } == true
            is Range -> target.low?.let { it in bound.min..bound.max } == true
            is Time -> target.low?.let { it in bound.min..bound.max } == true
            is Pace -> target.low?.let { it in bound.min..bound.max } == true
            is EnumValues -> target.enumValue != null &&
                    bound.values.any { (it as Enum<*>).name == target.enumValue }
            is PairRange -> {
                // A pair needs both ends, low not above high, and both ends inside the inner
                // bound: with an inner Range 100..200, 120–180 passes while 180–120 and
                // 120–250 fail. An inner bound without min and max accepts any pair with low ≤
                // high.
                val low = target.low
                val high = target.high
                low != null && high != null && low <= high &&
                        boundInRange(bound.inner, low) && boundInRange(bound.inner, high)
            }
        }
        return R.string.workout_error_value_out_of_range.takeIf { !ok }
    }

    @JvmStatic
    fun secondaryTargetIssue(
        spec: StepSpec,
        node: WorkoutStepNode,
    ): Int? {
        // A missing secondary target, or one of type NONE, needs no checks.
        val secondary = node.secondaryTarget?.takeIf { it.type != WorkoutTargetType.NONE }
            ?: return null
        val primaryType = node.target?.type ?: WorkoutTargetType.NONE
        val metric = secondary.type.metric
        // A secondary target measuring the same metric as the primary conflicts; a missing
        // primary counts as NONE, and targets without a metric never conflict.
        if (metric != null && metric == primaryType.metric) {
            return R.string.workout_error_secondary_target_conflict
        }
        // Otherwise the secondary target is checked against the step's secondary options, with
        // its own not-supported message when its type is not offered.
        return targetIssue(
            options = spec.secondaryTargets,
            target = secondary,
            fallback = R.string.workout_error_secondary_target_not_supported,
        )
    }

    @JvmStatic
    fun exerciseIssue(
        spec: StepSpec,
        node: WorkoutStepNode,
        exercises: JsonWorkoutExerciseCatalog?,
    ): Int? {
        // A step spec without an exercise label accepts no exercise at all: any exerciseId is
        // an error, while none is fine.
        val supportsExercises = spec.fields.exerciseLabel != null
        if (!supportsExercises) {
            return if (node.exerciseId != null) R.string.workout_error_exercise_not_supported else null
        }
        // When exercises are supported, a step without exercise passes; an id missing from the
        // catalog, or no catalog at all, fails.
        val exerciseId = node.exerciseId ?: return null
        val exercise = exercises?.byId(exerciseId)
            ?: return R.string.workout_error_exercise_not_supported
        // If the spec names an exercise list, the exercise must belong to it; a spec without a
        // list accepts any catalog exercise.
        val list = spec.fields.exerciseList
        if (list != null && !exercise.lists.contains(list)) {
            return R.string.workout_error_exercise_not_supported
        }
        return null
    }

    // Tells whether value lies inside a single-valued bound, inclusive at both ends: with
    // Range min 10 and max 20, both 10 and 20 pass and 21 fails. Bound kinds without min and
    // max (Zone, EnumValues, PairRange) always pass here, so callers must check those
    // themselves.
    @JvmStatic
    fun boundInRange(
        bound: ValueSpec,
        value: Long,
    ): Boolean =
        when (bound) {
            is Range -> value in bound.min..bound.max
            is Time -> value in bound.min..bound.max
            is Pace -> value in bound.min..bound.max
            else -> true
        }
}
