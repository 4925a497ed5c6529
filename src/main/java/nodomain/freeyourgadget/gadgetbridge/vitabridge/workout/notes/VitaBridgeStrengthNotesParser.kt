/*
 * Reads strength-training notes as a gym logging app writes them into a workout's notes: blocks
 * separated by blank lines, each an exercise name followed by set lines such as "60 x 8",
 * "60 x 8+2 (RPE 9)", "40 x 10 W" (tagged) or "60 x 8, 60 x 8" (several sets on one line). Lines
 * that are not sets mark the exercise as partly unparsed, so the raw notes are shown too.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes

import java.util.Locale
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.opengym.OpenGymStrengthNotesParser

object VitaBridgeStrengthNotesParser {
    private val lbUnit = Regex("\\blbs?\\b", RegexOption.IGNORE_CASE)
    private val kgUnit = Regex("\\bkg\\b", RegexOption.IGNORE_CASE)

    /** The exercises in [notes], or null when they hold none; [dataOrigin] is the writing app. */
    fun parse(notes: String?, dataOrigin: String?): ParsedStrengthWorkout? {
        val text = notes?.let { OpenGymStrengthNotesParser.bidiMarks.replace(it, "") }
            ?.replace("\r\n", "\n")?.trim()
        if (text.isNullOrEmpty()) return null
        val exercises = ArrayList<ParsedStrengthExercise>()
        var incomplete = false
        for (block in OpenGymStrengthNotesParser.blockSeparator.split(text)) {
            val lines = block.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val name = lines.firstOrNull() ?: continue
            if (OpenGymStrengthNotesParser.setPrefix.containsMatchIn(name)) {
                incomplete = true
                continue
            }
            val sets = ArrayList<ParsedStrengthSet>()
            var unparsed = false
            for (line in lines.drop(1)) {
                val parsed = parseSetLine(line)
                if (parsed == null) unparsed = true else sets.addAll(parsed)
            }
            if (sets.isEmpty()) {
                incomplete = true
                continue
            }
            exercises.add(ParsedStrengthExercise(name, sets, unparsed))
        }
        if (exercises.isEmpty()) return null
        val unit = when {
            lbUnit.containsMatchIn(text) -> "lb"
            kgUnit.containsMatchIn(text) -> "kg"
            else -> null
        }
        incomplete = incomplete || exercises.any { it.hasUnparsedSets }
        return ParsedStrengthWorkout(exercises, incomplete, incomplete, unit)
    }

    /** The sets on one line, or null when the line is not a set line. */
    private fun parseSetLine(line: String): List<ParsedStrengthSet>? {
        var body = OpenGymStrengthNotesParser.effortSuffix.replace(line, "").trim()
        val tag = OpenGymStrengthNotesParser.tagSuffix.find(body)?.groupValues?.get(1)
            ?.takeUnless { it.lowercase(Locale.ROOT) in setOf("kg", "lb", "lbs") }
        if (tag != null) body = body.substring(0, body.length - tag.length).trim()
        if (!OpenGymStrengthNotesParser.setPrefix.containsMatchIn(body)) return null
        return OpenGymStrengthNotesParser.groupSeparator.split(body).mapNotNull { group ->
            val match = OpenGymStrengthNotesParser.partPattern.find(group.trim()) ?: return@mapNotNull null
            val weight = match.groupValues[1].takeIf { it.isNotEmpty() }?.replace(',', '.')?.toDoubleOrNull()
            val parts = match.groupValues[2].split('+').mapNotNull { it.toIntOrNull() }.map { StrengthSetPart(it, weight) }
            ParsedStrengthSet(tag, group.trim(), parts)
        }.takeIf { it.isNotEmpty() }
    }
}

/** The key under which the same exercise is recognised across workouts: "Bench  Press!" is "bench press". */
fun normalizeExerciseName(name: String): String =
    name.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
