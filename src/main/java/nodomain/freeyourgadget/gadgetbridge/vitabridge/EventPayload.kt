/*
 * The event part of a VitaBridgeEnvelope: what happened, when, on which device, and its data. Gson
 * maps each property to a snake_case key.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class EventPayload(
    @SerializedName("type") val type: String,
    @SerializedName("occurred_at") val occurredAt: String,
    @SerializedName("device") val device: EventDeviceInfo? = null,
    @SerializedName("payload") val payload: Map<String, Any?> = emptyMap(),
)

/** The device an event came from: its display name and its kind (e.g. "scale"). */
data class EventDeviceInfo(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
)
