/*
 * Records one attempt to send data to a sink: its outcome, record count, optional HTTP code and
 * error kind.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

data class DeliveryLogEntry(
    val timestampMs: Long,
    val sinkId: String,
    val kind: String,
    val eventType: String?,
    val success: Boolean,
    val recordCount: Int,
    val httpCode: Int?,
    val errorKind: SinkErrorKind,
    val message: String
)
