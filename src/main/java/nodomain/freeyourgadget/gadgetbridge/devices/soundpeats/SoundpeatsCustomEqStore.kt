package nodomain.freeyourgadget.gadgetbridge.devices.soundpeats

import java.io.File
import java.util.Locale
import nodomain.freeyourgadget.gadgetbridge.GBApplication

/**
 * The custom equalizer of SoundPEATS earbuds: the bands the editor sets, and the presets saved as
 * text files in the app's files folder, one "Filter N: ON PK Fc <Hz> Hz Gain <dB> dB" line per
 * band (the format EQ tools export; a file of plain numbers is read too).
 */
object SoundpeatsCustomEqStore {
    /** The centre frequencies (Hz) of the bands the editor sets, in order. */
    @JvmField
    val EDIT_BANDS: List<Int> = listOf(62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

    /** A saved preset. */
    class Preset(val name: String, val file: File)

    /** A band's frequency for its label: 62, 1k, 16k. */
    fun bandLabel(frequency: Int): String =
        if (frequency >= 1000) String.format(Locale.ROOT, "%dk", frequency / 1000) else frequency.toString()

    /** The gains (dB) of an EQ text file, in the order of its lines. */
    fun parseEqTxt(bytes: ByteArray): List<Double> {
        val gain = Regex("""Gain\s+(-?\d+(?:\.\d+)?)""", RegexOption.IGNORE_CASE)
        val gains = String(bytes, Charsets.UTF_8).lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line ->
                if (line.startsWith("Preamp", ignoreCase = true)) null
                else gain.find(line)?.groupValues?.get(1)?.toDouble() ?: line.toDoubleOrNull()
                    ?: throw IllegalArgumentException("not an EQ line: $line")
            }
        require(gains.isNotEmpty()) { "no gains in the file" }
        return gains
    }

    /** Saves the gains as a preset file named after name (or the time), in folder or the presets folder. */
    fun saveCustomEq(gains: List<Double>, name: String, folder: File?): File {
        val dir = (folder ?: presetsDir()).apply { mkdirs() }
        val safe = name.trim().replace(Regex("[^A-Za-z0-9 _-]"), "_").ifEmpty { "EQ " + System.currentTimeMillis() }
        val text = gains.mapIndexed { i, g ->
            String.format(Locale.ROOT, "Filter %d: ON PK Fc %d Hz Gain %.1f dB Q 1.41", i + 1, EDIT_BANDS.getOrElse(i) { 0 }, g)
        }.joinToString("\n", postfix = "\n")
        return File(dir, "$safe.txt").apply { writeText(text) }
    }

    fun listCustomEqPresets(): List<Preset> =
        (presetsDir().listFiles { f -> f.name.endsWith(".txt") } ?: emptyArray()).sortedBy { it.name }
            .map { Preset(it.name.removeSuffix(".txt"), it) }

    private fun presetsDir() = File(GBApplication.getContext().filesDir, "soundpeats_eq")
}
