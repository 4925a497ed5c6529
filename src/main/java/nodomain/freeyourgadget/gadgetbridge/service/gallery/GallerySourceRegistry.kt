/*
 * The gallery source of each connected device that has one, by device address: the device's
 * support registers it while connected, and the gallery screen and its caches look it up.
 */
package nodomain.freeyourgadget.gadgetbridge.service.gallery

import java.util.concurrent.ConcurrentHashMap

object GallerySourceRegistry {
    private val sources = ConcurrentHashMap<String, GallerySource>()

    @JvmStatic
    fun get(address: String): GallerySource? = sources[address]

    fun register(address: String, source: GallerySource) {
        sources[address] = source
    }

    /** Drops the source of [address] if it is still [source]. */
    fun unregister(address: String, source: GallerySource) {
        sources.remove(address, source)
    }
}
