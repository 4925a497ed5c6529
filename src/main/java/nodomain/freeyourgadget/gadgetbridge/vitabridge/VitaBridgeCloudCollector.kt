/*
 * Declares the collection modes and a holder that pairs collected cloud records with deletion
 * records.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

class VitaBridgeCloudCollector {
    enum class CollectionMode {
        STANDARD,
        CALIBRATION_LIVE,
        CALIBRATION_BACKFILL,
    }

    /**
     * Both lists default to empty, so an empty slice needs no arguments.
     */
    data class SliceCollection(
        val records: List<VitaBridgeCloudRecord> = emptyList(),
        val deletions: List<VitaBridgeDeletionRecord> = emptyList(),
    )
}
