/*
 * Wraps a blocking reverse-geocoding lookup in a function object that callers invoke on a thread
 * of their choosing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.location.Address
import android.location.Geocoder

/**
 * Reverse-geocodes a coordinate pair to the first matching [Address], or null
 * if none is found or the lookup fails. Runs synchronously and blocks the
 * caller thread.
 */
class GeocodeAddressLambda(
    private val context: Context,
    private val latitude: Double,
    private val longitude: Double,
) : () -> Address? {
    override fun invoke(): Address? {
        return runCatching {
            val geocoder = Geocoder(context)
            // Asks for at most one result; any exception, such as an IOException from the service,
            // yields null.
            @Suppress("DEPRECATION") geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
        }
            .getOrNull()
    }
}
