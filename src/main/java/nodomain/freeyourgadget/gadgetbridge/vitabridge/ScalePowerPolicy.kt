package nodomain.freeyourgadget.gadgetbridge.vitabridge

/**
 * Power policy for weight-scale connections.
 */
data class ScalePowerPolicy(
    val mode: ScalePowerMode,
    val sleepAfterWeigh: Boolean,
    val sleepDelaySeconds: Int,
    val morningEnabled: Boolean,
    val morningStartMinute: Int,
    val morningEndMinute: Int,
    val eveningEnabled: Boolean,
    val eveningStartMinute: Int,
    val eveningEndMinute: Int,
)
