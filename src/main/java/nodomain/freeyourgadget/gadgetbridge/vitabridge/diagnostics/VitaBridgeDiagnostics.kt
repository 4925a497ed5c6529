/*
 * Collects a bounded timeline of stage and outcome events for one pairing or connection attempt
 * and returns it as JSON. The single Recording is shared under the object's monitor, and while it
 * is null, calls do nothing. pairingStarted binds the address and model, record filters events,
 * and finish returns and clears them.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal object VitaBridgeDiagnostics {
    enum class Stage { SCAN, PAIR, CONNECTION, SYNC, DRIVER }
    enum class Outcome { STARTED, SUCCESS, FAILED, OBSERVED }
    /**
     * json lowercases names with Locale.ROOT, so the output never depends on the device's locale.
     */
    data class Event(val stage: Stage, val outcome: Outcome, val elapsedMs: Long) {
        fun json(): JSONObject = JSONObject()
            .put("stage", stage.name.lowercase(Locale.ROOT))
            .put("outcome", outcome.name.lowercase(Locale.ROOT))
            .put("elapsed_ms", elapsedMs)
    }
    data class Capture(val events: JSONArray, val model: String?)
    /**
     * address stays null until pairingStarted binds it.
     */
    internal class Recording(val pairing: Boolean, var address: String?, val start: Long) {
        val events = ArrayList<Event>()
        var model: String? = null
    }
    internal var recording: Recording? = null
    @Synchronized fun pairingStarted(address: String, model: String) {
        val current = recording ?: return
        if (!current.pairing || SystemClock.elapsedRealtime() - current.start >= 120_000L) return
        // The first bound device wins: a later call with another address is ignored, while a
        // repeat of the same address updates the model.
        if (current.address == null || current.address == address) {
            current.address = address; current.model = model
            record(Stage.PAIR, Outcome.STARTED, address)
        }
    }
    // Keeps at most 40 events within the first 120 s; scan events only while pairing with no device
    // chosen yet, pair events only while pairing, all later stages only for the recorded device.
    @Synchronized fun record(stage: Stage, outcome: Outcome, address: String?) {
        val current = recording ?: return; val now = SystemClock.elapsedRealtime()
        val elapsed = now - current.start
        if (elapsed !in 0L until 120_000L) return
        if (current.events.size >= 40) return
        when (stage) {
            Stage.SCAN -> if (!current.pairing || current.address != null) return
            Stage.PAIR -> if (!current.pairing || current.address == null || current.address != address) return
            else -> if (current.address == null || current.address != address) return
        }
        current.events.add(Event(stage, outcome, elapsed))
    }
    @Synchronized internal fun current(address: String?, pairing: Boolean): Boolean {
        // Pairing mode must match; a pairing recording also matches when either address is null,
        // otherwise addresses must be equal.
        val current = recording ?: return false; return current.pairing == pairing && (current.address == address || (pairing && (current.address == null || address == null)))
    }
    @Synchronized internal fun finish(address: String?, pairing: Boolean): Capture {
        if (!current(address, pairing)) return Capture(JSONArray(), null)
        // Clearing before returning makes capture one-shot: a second finish gets an empty capture.
        val value = checkNotNull(recording); this.recording = null
        return Capture(JSONArray(value.events.map(Event::json)), value.model)
    }
}
