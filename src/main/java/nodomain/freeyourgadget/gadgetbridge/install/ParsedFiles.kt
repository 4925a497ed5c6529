/*
 * What parsing the picked files gives (the files a handler took, or the reason none did) and what
 * the device says to them (not ready, or a compatibility verdict).
 */
package nodomain.freeyourgadget.gadgetbridge.install

import android.net.Uri

sealed class ParsedFiles {
    data class Supported(val files: List<Uri>) : ParsedFiles()
    data class Unsupported(val reason: String) : ParsedFiles()
}

sealed class DeviceCheck {
    data class NotReady(val reason: String) : DeviceCheck()
    data class Checked(val compatibility: Compatibility) : DeviceCheck()
}

sealed class Compatibility {
    data class Compatible(val warnings: List<String>) : Compatibility()
    data class Incompatible(val reason: String) : Compatibility()
}
