/*
 * Stores one part's rep count and optional weight, which the set and exercise classes multiply and
 * sum into volume.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes

import java.io.Serializable

data class StrengthSetPart(
    val reps: Int,
    val weight: Double?,
) : Serializable {
    // Hashed and printed in the order weight, reps
    override fun hashCode(): Int = (weight?.hashCode() ?: 0) * 31 + reps.hashCode()

    override fun toString(): String = "StrengthSetPart(weight=$weight, reps=$reps)"
}
