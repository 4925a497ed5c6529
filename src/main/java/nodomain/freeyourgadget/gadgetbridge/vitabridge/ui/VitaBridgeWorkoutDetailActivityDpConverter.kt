/*
 * Implements a one-Int function for the detail activity: every classId, including unknown values,
 * forwards the value to activity.dp and returns its result unchanged.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

class VitaBridgeWorkoutDetailActivityDpConverter(
    private val activity: VitaBridgeWorkoutDetailActivity,
    private val classId: Byte
) : (Int) -> Int {
    override fun invoke(value: Int): Int =
        when (classId.toInt()) {
            0 -> {
                activity.dp(value)
            }
            1 -> {
                activity.dp(value)
            }
            2 -> {
                activity.dp(value)
            }
            3 -> {
                activity.dp(value)
            }
            4 -> {
                activity.dp(value)
            }
            5 -> {
                activity.dp(value)
            }
            else -> {
                activity.dp(value)
            }
        }
}
