/*
 * Null fractions count toward neither total nor met, so [0.5, null, 1.2] gives total 2, met 1.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

data class GoalProgress(val fractions: List<Float?>) {
    val total = fractions.count { it != null }
    val met = fractions.count { fraction -> fraction != null && fraction >= 1f }
}
