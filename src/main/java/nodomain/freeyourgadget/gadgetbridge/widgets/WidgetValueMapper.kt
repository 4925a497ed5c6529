/*
 * Bundles many one-argument functions behind a single (Any?) -> Any? type, with classId choosing
 * which branch runs. The branches cover device labels and addresses, today's date, string casing,
 * hex bytes, strength-workout parsing with one-rep-max estimation, band heart-rate reads, prefix
 * stripping of widget preference keys, integer list statistics and blood pressure fields. Each
 * branch casts its argument to the type it expects, so each classId must be paired with the
 * matching argument type or a ClassCastException follows.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import androidx.recyclerview.widget.RecyclerView

import java.time.LocalDate
import java.time.ZoneId

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.BloodPressureSample
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.ParsedStrengthExercise
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.ParsedStrengthSet
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.ParsedStrengthWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.StrengthSetPart
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.VitaBridgeStrengthNotesParser
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeWorkoutTrackLoader

/** Several small functions in one class; [classId] picks which one [invoke] runs. */
class WidgetValueMapper(private val classId: Byte) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        // Any id above 28, and any negative id, falls through to the else branch and returns the
        // diastolic value.
        return when (classId.toInt()) {
            0 -> value as String
            1 -> {
                val device = value as GBDevice
                val level = device.batteryLevel
                // A level outside 0..100, such as -1, leaves the percentage out; otherwise a name
                // Band with level 87 gives "Band 87%".
                if (level in 0..100) {
                    device.aliasOrName + " " + level + "%"
                } else {
                    device.aliasOrName
                }
            }
            2 -> LocalDate.now(value as ZoneId)
            3 -> {
                // This only checks the type and then returns Unit.
                value as LocalDate
                Unit
            }
            4 -> (value as String).replaceFirstChar { it.uppercaseChar() }
            5 -> {
                value as RecyclerView.ViewHolder
                Unit
            }
            6 -> (value as GBDevice).aliasOrName
            // A byte of 10 gives "0a", and -1 gives "ff", because the byte's two's-complement bits
            // are printed.
            7 -> "%02x".format(value as Byte)
            8 -> (value as GBDevice).address
            9 -> (value as GBDevice).address
            10 -> {
                val workout = value as UnifiedWorkout
                VitaBridgeStrengthNotesParser.parse(workout.notes, workout.notesSourcePackage)
            }
            // This branch and the set and part branches return lazy sequences, so nothing is
            // evaluated until the caller consumes them.
            11 -> (value as ParsedStrengthWorkout).exercises.asSequence()
            12 -> {
                // Best estimated one-rep max over all weighted set parts of the exercise
                (value as ParsedStrengthExercise).sets.asSequence()
                    .flatMap { set -> set.parts.asSequence() }
                    .filter { part -> (part.weight ?: 0.0) > 0.0 }
                    .mapNotNull { part -> estimatedOneRepMax(part) }
                    .maxOrNull()
            }
            13 -> (value as ParsedStrengthSet).parts.asSequence()
            // A missing weight counts as zero, so unweighted parts are rejected.
            14 -> ((value as StrengthSetPart).weight ?: 0.0) > 0.0
            15 -> estimatedOneRepMax(value as StrengthSetPart)
            16 -> (value as GBDevice).address
            17 -> (value as GBDevice).address
            18 -> VitaBridgeWorkoutTrackLoader.readLocalBandHeartRates(value as LongRange)
            19 -> {
                val key = value as String
                // This returns null when the prefix is absent, which fits copyAllPrefs: a mapper
                // built from it skips keys from other widgets.
                val stripped = key.removePrefix("dashboard_widget_today_")
                if (stripped != key) stripped else null
            }
            20 -> {
                val key = value as String
                val stripped = key.removePrefix("dashboard_widget_goals_")
                if (stripped != key) stripped else null
            }
            // An empty list averages to NaN.
            21 -> (value as List<Int>).average().toFloat()
            // The min and max branches throw NoSuchElementException on an empty list.
            22 -> (value as List<Int>).min().toFloat()
            23 -> (value as List<Int>).max().toFloat()
            24 -> (value as BloodPressureSample).bpSystolic
            25 -> (value as BloodPressureSample).bpDiastolic
            26 -> (value as BloodPressureSample).bpSystolic
            27 -> (value as BloodPressureSample).bpSystolic
            28 -> (value as BloodPressureSample).bpDiastolic
            else -> (value as BloodPressureSample).bpDiastolic
        }
    }

    /** Estimated one-rep max of a set part (Epley), or null without weight or reps. */
    private fun estimatedOneRepMax(part: StrengthSetPart): Double? {
        val weight = part.weight ?: return null
        val reps = part.reps
        // Zero or negative reps or weight give no estimate, so such parts drop out in branch 12.
        if (weight <= 0.0 || reps <= 0) return null
        // A single rep returns the lifted weight itself; 100.0 for 10 reps gives (10/30 + 1) ×
        // 100, about 133.3.
        return if (reps == 1) weight else (reps / 30.0 + 1.0) * weight
    }
}
