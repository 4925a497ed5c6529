/*
 * Holds one sync run's outcome, which the worker reads for messages and retry.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

class VitaBridgeSyncCoordinator {
    data class SyncRunSummary(
        val anyEnabled: Boolean,
        val shouldRetry: Boolean,
        val messages: List<String>,
        val externalRecordCount: Int?,
    )
}
