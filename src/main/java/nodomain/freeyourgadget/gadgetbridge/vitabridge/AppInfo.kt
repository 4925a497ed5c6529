/*
 * Holds an app's flavor, version name and version code, read from snake_case JSON keys.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class AppInfo(
    @SerializedName("flavor")
    val flavor: String,
    @SerializedName("version_name")
    val versionName: String,
    @SerializedName("version_code")
    val versionCode: Int
)
