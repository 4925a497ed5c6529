/*
 * The connection to a DJI camera: once its Bluetooth link is up, its gallery (a DjiGallerySource
 * over the camera's Wi-Fi session) is registered for the gallery screen; on disconnect the source
 * is dropped, the Wi-Fi session closed and the preview cache released.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji

import java.util.UUID
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.btle.AbstractBTLESingleDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.btle.TransactionBuilder
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.gallery.DjiGallerySource
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi.DjiWifiSession
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryPreviewCaches
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GallerySourceRegistry
import org.slf4j.LoggerFactory

class DjiCameraSupport : AbstractBTLESingleDeviceSupport(LOG) {
    private val session = DjiWifiSession()
    private val gallery = DjiGallerySource(session)

    override fun initializeDevice(builder: TransactionBuilder): TransactionBuilder {
        GallerySourceRegistry.register(device.address, gallery)
        builder.setDeviceState(GBDevice.State.INITIALIZED)
        return builder
    }

    override fun dispose() {
        GallerySourceRegistry.unregister(device.address, gallery)
        session.close()
        GalleryPreviewCaches.release(device.address)
        super.dispose()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DjiCameraSupport::class.java)
        @JvmField
        val UUID_SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    }
}
