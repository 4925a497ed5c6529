/*
 * Defines the Gson-mapped message envelope. @SerializedName maps each camelCase property to a
 * snake_case JSON key.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Every payload field defaults to null, so a message sets only the parts it needs, and
 * schemaVersion defaults to 1.
 */
data class VitaBridgeEnvelope(
    @SerializedName("schema_version") val schemaVersion: Int = 1,
    @SerializedName("delivery_id") val deliveryId: String,
    @SerializedName("sent_at") val sentAt: String,
    @SerializedName("timezone") val timezone: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("app") val app: AppInfo? = null,
    @SerializedName("sync") val sync: SyncPayload? = null,
    @SerializedName("event") val event: EventPayload? = null,
    @SerializedName("devices") val devices: List<DeviceStatusSnapshot>? = null,
)
