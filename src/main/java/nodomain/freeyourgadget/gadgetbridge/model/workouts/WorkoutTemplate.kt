/*
 * A workout template: a named plan of steps for one sport. Steps form a tree: plain steps, repeat
 * groups of plain steps, and legs of a multi-sport workout holding the steps of their own sport.
 */
package nodomain.freeyourgadget.gadgetbridge.model.workouts

import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind

data class WorkoutTemplate(
    val activityKind: ActivityKind,
    val name: String,
    val note: String?,
    val steps: List<WorkoutStepNode>,
)

/** Node kinds in declaration order: the validator picks its branch by ordinal. */
enum class WorkoutNodeType { STEP, REPEAT, LEG }

enum class WorkoutStepType { WARMUP, ACTIVE, RECOVERY, REST, COOLDOWN }

data class WorkoutStepNode(
    val type: WorkoutNodeType,
    /** Identifies the node within its template, so a validation issue can point at it. */
    val localId: Int,
    val stepType: WorkoutStepType? = null,
    val duration: WorkoutDuration? = null,
    val target: WorkoutTarget? = null,
    val secondaryTarget: WorkoutTarget? = null,
    val exerciseId: String? = null,
    val repeatCount: Int? = null,
    val legActivityKind: ActivityKind? = null,
    val children: List<WorkoutStepNode> = emptyList(),
) {
    /** The plain steps the node stands for on a device: a repeat group counts its steps once per repeat. */
    fun stepCount(): Int = when (type) {
        WorkoutNodeType.STEP -> 1
        WorkoutNodeType.REPEAT -> children.sumOf { it.stepCount() } * (repeatCount ?: 1)
        WorkoutNodeType.LEG -> children.sumOf { it.stepCount() }
    }
}

enum class WorkoutDurationType { OPEN, TIME, DISTANCE, CALORIES, REPETITIONS, HEART_RATE_BELOW, HEART_RATE_ABOVE }

/** How long a step lasts; [plus] marks an open-ended value ("at least"). */
data class WorkoutDuration(val type: WorkoutDurationType, val value: Long? = null, val plus: Boolean = false)

/** What a target measures: two targets on the same metric conflict. */
enum class WorkoutTargetType(val metric: String?) {
    NONE(null),
    HEART_RATE("heart_rate"),
    HEART_RATE_ZONE("heart_rate"),
    PACE("speed"),
    SPEED("speed"),
    CADENCE("cadence"),
    POWER("power"),
    POWER_ZONE("power"),
    STROKE("stroke"),
}

/** A target: a range [low]..[high], a [zone] or one of an enum's constants by name. */
data class WorkoutTarget(
    val type: WorkoutTargetType,
    val low: Long? = null,
    val high: Long? = null,
    val zone: Int? = null,
    val enumValue: String? = null,
) {
    companion object {
        @JvmField
        val NONE = WorkoutTarget(WorkoutTargetType.NONE)
    }
}
