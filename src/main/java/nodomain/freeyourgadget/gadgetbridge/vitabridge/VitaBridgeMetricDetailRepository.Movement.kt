/*
 * Mutable step, distance and active-time totals, all starting at zero for accumulation.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

internal data class Movement(
    var steps: Long = 0,
    var km: Float = 0f,
    var activeSeconds: Long = 0,
)
