/*
 * The body of a file download from the camera: closing it closes the HTTP response and gives back
 * the Wi-Fi session reference that DjiGallerySource.open took for it.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji.gallery

import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi.DjiWifiSession
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryStream
import nodomain.freeyourgadget.gadgetbridge.util.internethelper.InternetHelperHttpClient

class SessionInputStream(private val response: InternetHelperHttpClient.Response, length: Long) : GalleryStream(response.body, length) {
    private var closed = false

    override fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        try {
            response.close()
        } finally {
            DjiWifiSession.forNetwork(response.networkId)?.release()
        }
    }
}
