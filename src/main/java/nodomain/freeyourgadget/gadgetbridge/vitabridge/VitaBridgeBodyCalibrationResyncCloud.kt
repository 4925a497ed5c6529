/*
 * The cloud part of VitaBridgeBodyCalibrationResync: turning already-uploaded cloud records into
 * deletions and choosing which of them are re-sent as replacements. It goes back into the object
 * once VitaBridgeCloudPayloadBuilder (CloudRecord, CloudDeletion) builds; until then this file
 * stays out of the build.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.util.ArrayList

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudPayloadBuilder.CloudDeletion
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudPayloadBuilder.CloudRecord

// VitaBridgeBodyCalibrationResync, members:
    /**
     * Produces one deletion per record with the same key and type, in the same order. An empty
     * list yields an empty result.
     */
    fun replacementDeletions(records: List<CloudRecord>): ArrayList<CloudDeletion> =
        records.mapTo(ArrayList()) { CloudDeletion(it.recordKey, it.recordType) }

    /** Keeps local weight body-composition records and daily summaries that carry resting kcal. */
    fun replacementRecords(records: List<CloudRecord>): ArrayList<CloudRecord> =
        records.filterTo(ArrayList()) {
            // Any other record type is dropped, as is a body_composition key with a different
            // prefix. A list can therefore yield fewer replacement records than deletions.
            when (it.recordType) {
                "body_composition" -> it.recordKey.startsWith("local:wt:")
                "daily_summary" -> it.payload.has("resting_kcal")
                else -> false
            }
        }
