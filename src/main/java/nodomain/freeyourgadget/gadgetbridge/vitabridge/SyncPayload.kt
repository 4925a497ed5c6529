/*
 * Gson-mapped sync message keyed by snake_case JSON names; only mode and windowEnd are required,
 * and the other fields default to null or empty.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class SyncPayload(
    @SerializedName("mode") val mode: String,
    @SerializedName("window_start") val windowStart: String? = null,
    @SerializedName("window_end") val windowEnd: String,
    @SerializedName("hc_token_before") val hcTokenBefore: String? = null,
    @SerializedName("hc_token_after") val hcTokenAfter: String? = null,
    @SerializedName("records") val records: SyncRecords = SyncRecords(),
    @SerializedName("deletions") val deletions: List<DeletionEntry> = emptyList()
) {
    /**
     * Deletions count as records here, so a records.totalCount() of 3 plus 2 deletions gives 5.
     */
    fun totalRecordCount(): Int = records.totalCount() + deletions.size
}
