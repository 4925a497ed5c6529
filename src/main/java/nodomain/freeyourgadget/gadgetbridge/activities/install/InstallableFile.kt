package nodomain.freeyourgadget.gadgetbridge.activities.install

import android.net.Uri

/** A file picked to be installed on a device. */
data class InstallableFile(val uri: Uri)
