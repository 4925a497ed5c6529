/*
 * The sports a workout is grouped under. The calorie estimate picks its MET values and formulas by
 * ordinal, so the order is fixed.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

enum class WorkoutCategory {
    STRENGTH,
    RUNNING,
    CYCLING,
    WALKING,
    SWIMMING,
    OTHER,
}
