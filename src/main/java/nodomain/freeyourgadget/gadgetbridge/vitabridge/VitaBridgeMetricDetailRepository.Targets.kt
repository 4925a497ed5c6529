/*
 * Holds goal settings and support flags, and maps a card to its goal as a float.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId

data class Targets(
    val steps: Int,
    val km: Float,
    val active: Int,
    val sleep: Int,
    val stepLengthCm: Int,
    val supportsSteps: Boolean,
    val supportsSleep: Boolean,
) {
    /**
     * Cards not listed and goals of zero or less give null, so a steps goal of 0 yields null.
     */
    fun forCard(id: TodayCardId): Float? = when (id) {
        TodayCardId.SLEEP -> sleep.toFloat()
        TodayCardId.STEPS -> steps.toFloat()
        TodayCardId.DISTANCE -> km
        TodayCardId.ACTIVE -> active.toFloat()
        // Fixed at 100, independent of any setting.
        TodayCardId.SPO2 -> 100f
        else -> null
    }?.takeIf { it > 0f }
}
