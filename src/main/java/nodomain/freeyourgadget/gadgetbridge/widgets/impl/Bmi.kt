/*
 * The body mass index and its four classes (under, normal, over, obese) on a 15..40 scale, as the
 * weight and BMI tiles colour and place it.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.graphics.Color

object Bmi {
    /** Class colours: underweight, normal, overweight, obese. */
    val COLORS = intArrayOf(Color.rgb(0x42, 0xA5, 0xF5), Color.rgb(0x66, 0xBB, 0x6A), Color.rgb(0xFF, 0xA7, 0x26), Color.rgb(0xEF, 0x53, 0x50))

    /** The classes' shares of the 15..40 scale: below 18.5, to 25, to 30, above. */
    val SEGMENTS = floatArrayOf(3.5f / 25f, 6.5f / 25f, 5f / 25f, 10f / 25f)

    /** The BMI of [weightKg] at [heightCm], or null without a weight or a height. */
    fun of(weightKg: Double, heightCm: Int): Double? {
        if (weightKg <= 0.0 || heightCm <= 0) return null
        val meters = heightCm / 100.0
        return weightKg / (meters * meters)
    }

    fun colorFor(bmi: Double): Int = COLORS[
        when {
            bmi < 18.5 -> 0
            bmi < 25.0 -> 1
            bmi < 30.0 -> 2
            else -> 3
        }
    ]

    /** Where [bmi] sits on the 15..40 scale, 0..1. */
    fun gaugeFraction(bmi: Double): Float = ((bmi - 15.0) / 25.0).toFloat().coerceIn(0f, 1f)
}
