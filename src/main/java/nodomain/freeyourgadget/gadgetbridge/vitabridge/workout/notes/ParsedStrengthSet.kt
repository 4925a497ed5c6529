/*
 * Models one set as a list of rep and weight parts, with an optional tag and source text; reps and
 * volume are summed over the parts.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes

import java.io.Serializable

data class ParsedStrengthSet(
    val tag: String?,
    val originalText: String?,
    val parts: List<StrengthSetPart>,
) : Serializable {
    /**
     * Recomputed on each read, and an empty parts list gives 0; for example, parts (5 reps, 100.0)
     * and (3 reps, null) give 8 reps and a volume of 500.0.
     */
    val reps: Int
        get() = parts.sumOf { it.reps }

    // Parts without a weight contribute no volume
    val volume: Double
        get() = parts.sumOf { (it.weight ?: 0.0) * it.reps }

    // Hashed and printed in the order parts, tag, originalText
    /** Warm-up sets, tagged W (or a tag starting with W), are not working sets. */
    fun isActiveWorkingSet(): Boolean = tag?.lowercase()?.startsWith("w") != true

    val workingReps: Int? = reps.takeIf { it > 0 }

    /** The volume of a set with a weight; null for sets logged without one. */
    val setVolume: Double?
        get() = volume.takeIf { parts.any { it.weight != null } }

    override fun hashCode(): Int {
        var result = parts.hashCode()
        result = result * 31 + (tag?.hashCode() ?: 0)
        result = result * 31 + (originalText?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "ParsedStrengthSet(parts=$parts, tag=$tag, originalText=$originalText)"
}
