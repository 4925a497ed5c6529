/*
 * Obtains one device location and stores its coordinates in the app preferences.
 * requestFreshLocation checks permission and builds the list of enabled providers. It then tries
 * them one at a time on the main thread through nextProvider, sharing an 8-second budget. Each
 * attempt registers a timeout and a stop action in a shared variable, so the next attempt, a
 * result or a timeout cancels the previous one. When every provider fails or time runs out, it
 * falls back to getBestLastKnownLocation before reporting failure.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.edit
import androidx.core.content.ContextCompat

import java.util.Locale
import java.util.function.Consumer

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.vitabridge.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object VitaBridgeLocationHelper {

    @JvmField
    val LOG: Logger = LoggerFactory.getLogger(VitaBridgeLocationHelper::class.java)

    /**
     * Receives the outcome of requestFreshLocation; results and failures from the provider chain
     * arrive after the call has already returned.
     */
    interface Callback {
        fun onLocationAcquired(location: Location)
        fun onLocationFailed(errorMessage: String)
    }

    /**
     * Either the coarse or the fine grant is enough; the other methods use this to return early
     * before touching LocationManager.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return coarse || fine
    }

    /**
     * Returns the newest cached fix across providers, and never starts a new request. It returns
     * null when permission is missing, when there is no LocationManager, or when no provider has a
     * cached fix.
     */
    fun getBestLastKnownLocation(context: Context): Location? {
        if (!hasLocationPermission(context)) return null
        val mgr = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        // Fused is added only on Android S and later, and passive is included here but not in the
        // fresh request. toSet().toList() drops duplicate names while keeping this order.
        val providers = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(LocationManager.FUSED_PROVIDER)
            }
            add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
            add(LocationManager.PASSIVE_PROVIDER)
        }.toSet().toList()

        var best: Location? = null
        for (p in providers) {
            // A provider that throws is skipped, the same as one with no cached fix.
            val loc = try {
                mgr.getLastKnownLocation(p)
            } catch (_: Throwable) {
                null
            } ?: continue
            // The later fix time wins; on equal times the provider earlier in the list is kept.
            if (best == null || loc.time > best!!.time) best = loc
        }
        return best
    }

    /**
     * True only if the device lists the provider and it is enabled; any exception counts as
     * unusable.
     */
    fun isProviderUsable(mgr: LocationManager, provider: String): Boolean {
        return try {
            provider in mgr.allProviders && mgr.isProviderEnabled(provider)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Reports only through the callback. Apart from the early failures, the work is posted to the
     * main thread and this method returns at once.
     */
    fun requestFreshLocation(context: Context, callback: Callback) {
        if (!hasLocationPermission(context)) {
            // Keine Berechtigung? -> Belaste das System gar nicht erst und melde Fehler.
            callback.onLocationFailed(context.getString(R.string.vb_r2_hc_loc_no_permission))
            return
        }

        val mgr = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (mgr == null) {
            callback.onLocationFailed(context.getString(R.string.vb_r2_hc_loc_unsupported))
            return
        }

        // Only enabled providers are tried, in the order fused, network, GPS, and this order
        // decides which one is asked first.
        val providers = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isProviderUsable(mgr, LocationManager.FUSED_PROVIDER)) {
                add(LocationManager.FUSED_PROVIDER)
            }
            if (isProviderUsable(mgr, LocationManager.NETWORK_PROVIDER)) {
                add(LocationManager.NETWORK_PROVIDER)
            }
            if (isProviderUsable(mgr, LocationManager.GPS_PROVIDER)) {
                add(LocationManager.GPS_PROVIDER)
            }
        }

        // With nothing enabled, a cached fix is still delivered if one exists, so failure is
        // reported only when neither is available.
        if (providers.isEmpty()) {
            val fallback = getBestLastKnownLocation(context)
            if (fallback != null) {
                callback.onLocationAcquired(fallback)
                return
            }
            callback.onLocationFailed(context.getString(R.string.vb_r2_hc_loc_disabled))
            return
        }

        val mainHandler = Handler(Looper.getMainLooper())
        val executor = ContextCompat.getMainExecutor(context)

        // The 8000 ms budget covers all providers together and is measured on the elapsed-realtime
        // clock, so wall-clock changes do not affect it.
        val timeoutMs = 8000L
        val deadline = SystemClock.elapsedRealtime() + timeoutMs

        var providerIndex = 0

        // Beendet die laufende Anfrage des aktuellen Providers
        var stopProvider: (() -> Unit)? = null

        // Each call first stops the previous attempt, so its timeout and listener cannot fire
        // later. It then either starts the next provider or ends the chain with a cached fix or a
        // failure.
        fun nextProvider() {
            stopProvider?.invoke()
            stopProvider = null

            val remaining = deadline - SystemClock.elapsedRealtime()
            // The chain also ends when the budget is spent, even if providers remain untried.
            if (providerIndex == providers.size || remaining <= 0L) {
                // Alle Provider sind fehlgeschlagen. Bleibt der zuletzt bekannte Standort?
                val fallback = getBestLastKnownLocation(context)
                if (fallback != null) {
                    callback.onLocationAcquired(fallback)
                    return
                }
                callback.onLocationFailed(context.getString(R.string.vb_r2_hc_loc_timeout))
                return
            }

            // Wir verteilen die verbleibende Zeit auf die uebrigen Provider.
            val perProviderTimeout = remaining / (providers.size - providerIndex)

            // Example: with 3 providers and 8000 ms, the first gets 2666 ms; if it fails after
            // 1000 ms, 7000 ms remain and each of the last two gets 3500 ms.
            val provider = providers[providerIndex++]

            // active belongs to this attempt only; once stopProvider clears it, late results and
            // the timeout of this attempt are ignored.
            var active = true
            val timeoutTask = Runnable {
                if (active) nextProvider()
            }
            val cancelSignal = CancellationSignal()
            var legacyListener: LocationListener? = null

            // The stop action undoes everything this attempt registered: the timeout, the pending
            // getCurrentLocation request and any legacy listener.
            stopProvider = {
                active = false
                mainHandler.removeCallbacks(timeoutTask)
                cancelSignal.cancel()
                legacyListener?.let {
                    try {
                        mgr.removeUpdates(it)
                    } catch (_: Throwable) {
                    }
                }
            }

            // Timeout setzen
            mainHandler.postDelayed(timeoutTask, perProviderTimeout)

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    mgr.getCurrentLocation(
                        provider,
                        cancelSignal,
                        executor,
                        Consumer { location ->
                            if (!active) return@Consumer
                            // A null fix means this provider had nothing, so the next one is tried
                            // instead of failing the whole request.
                            if (location == null) {
                                nextProvider()
                                return@Consumer
                            }
                            // Stopping before reporting removes the pending timeout, so it cannot
                            // start another provider after a success.
                            stopProvider?.invoke()
                            stopProvider = null
                            callback.onLocationAcquired(location)
                        })
                } else {
                    // Before Android R a single update is requested on the main looper; the
                    // listener is kept so the stop action can remove it.
                    @Suppress("DEPRECATION")
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            if (!active) return
                            stopProvider?.invoke()
                            stopProvider = null
                            callback.onLocationAcquired(location)
                        }
                    }
                    legacyListener = listener
                    @Suppress("DEPRECATION")
                    mgr.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
            } catch (t: Throwable) {
                // A provider that throws when asked counts as failed, and the next one is tried at
                // once within the remaining budget.
                LOG.debug("Location provider {} failed", provider, t)
                nextProvider()
            }
        }

        // Posting starts the chain on the main thread instead of inside the caller's stack.
        mainHandler.post { nextProvider() }
    }

    /**
     * The form the settings screens call: a fix is stored with persistCoordinates, then onDone gets
     * null; a failure gives onDone its message.
     */
    fun requestFreshLocation(context: Context, onDone: (String?) -> Unit) =
        requestFreshLocation(context, object : Callback {
            override fun onLocationAcquired(location: Location) {
                persistCoordinates(location)
                onDone(null)
            }

            override fun onLocationFailed(errorMessage: String) = onDone(errorMessage)
        })

    /**
     * Formats with a dot separator and at most six decimals, then strips trailing zeros: 52.520000
     * becomes "52.52" and 10.000000 becomes "10". Returns the same strings it stores.
     */
    fun persistCoordinates(location: Location): Pair<String, String> {
        // Explizit US, um das Komma-Dezimaltrennzeichen (Standard in DE) zu umgehen.
        val lat = String.format(Locale.US, "%.6f", location.latitude).trimEnd('0').trimEnd('.')
        val lon = String.format(Locale.US, "%.6f", location.longitude).trimEnd('0').trimEnd('.')

        val prefs = GBApplication.getPrefs().preferences
        prefs.edit {
            putString("location_latitude", lat)
            putString("location_longitude", lon)
            // Stores the time of the fix itself, not the time of saving.
            putLong("vitabridge_weather_last_loc_ms", location.time)
        }
        return lat to lon
    }

}
