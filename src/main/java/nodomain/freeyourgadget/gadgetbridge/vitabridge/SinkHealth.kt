/*
 * Holds one sink's delivery state; times and counts default to zero and errorKind to NONE.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

/**
 * Per-sink delivery state.
 */
data class SinkHealth(
    val sinkId: String,
    val lastAttemptMs: Long = 0L,
    val lastSuccessMs: Long = 0L,
    val lastRecordCount: Int = 0,
    val consecutiveFailures: Int = 0,
    val pendingCount: Int = 0,
    val errorKind: SinkErrorKind = SinkErrorKind.NONE,
    val httpCode: Int? = null,
    val lastMessage: String = "",
) {
    /**
     * True if an error kind is set or any consecutive failure is counted.
     */
    val needsAttention: Boolean
        get() = errorKind != SinkErrorKind.NONE || consecutiveFailures > 0
}
