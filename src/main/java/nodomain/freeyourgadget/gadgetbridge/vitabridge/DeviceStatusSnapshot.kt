/*
 * Holds a device's name, type, hashed address, optional battery percent and state, each mapped by
 * Gson to a snake_case JSON key.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class DeviceStatusSnapshot(
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("address_hash")
    val addressHash: String,
    @SerializedName("battery_percent")
    val batteryPercent: Int? = null,
    @SerializedName("state")
    val state: String,
)
