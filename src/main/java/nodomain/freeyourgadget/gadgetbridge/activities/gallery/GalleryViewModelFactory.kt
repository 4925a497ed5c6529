/*
 * Builds the gallery view model for one device. create looks up the gallery source registered
 * under the device's address in GallerySourceRegistry and passes the context, the device and that
 * source to GalleryViewModel. It throws IllegalStateException when no source is registered for the
 * address.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.gallery

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GallerySourceRegistry

/** Makes the gallery view model of [device] over its registered gallery source. */
class GalleryViewModelFactory(
    private val context: Context,
    activity: ComponentActivity,
    private val device: GBDevice,
) : AbstractSavedStateViewModelFactory(activity, null) {
    /**
     * The key, modelClass and saved-state handle are not read. Every request gets a
     * GalleryViewModel cast to the requested type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
        GalleryViewModel(context, device, GallerySourceRegistry.get(device.address)
            ?: throw IllegalStateException("No gallery source for ${device.address}")) as T
}
