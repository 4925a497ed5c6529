/*
 * Stores the dashboard notice, an optional device address plus a migration flag, in the app
 * preferences, and signals observers on every change. set writes both keys and then emits Unit on
 * changes. state reads the keys back, so a collector calls state() after each signal rather than
 * getting the value in the event.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import org.slf4j.LoggerFactory

/** Dashboard notices, persisted in the preferences. */
object DashboardNotices {
    /** A notice shown on the dashboard, truthy when any field is set. */
    data class State(val deviceAddress: String? = null, val migration: Boolean = false) {
        fun isNotEmpty() = deviceAddress != null || migration

        companion object {
            /** No notice. */
            @JvmField val NONE = State()
        }
    }

    private val LOG = LoggerFactory.getLogger(DashboardNotices::class.java)
    /**
     * With one extra buffer slot, tryEmit never suspends. A signal sent while one is still
     * buffered for a slow collector is dropped; since every signal is just Unit, the collector
     * still reads the latest values through state().
     */
    private val _changes =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val changes = _changes.asSharedFlow()

    /** Persist the state and signal a change. */
    @JvmStatic
    fun set(state: State) {
        LOG.debug("Setting the dashboard notices to {}", state)
        GBApplication.getPrefs().preferences.edit {
            putBoolean("pref_dashboard_notice_migration", state.migration)
            // A null address removes the key instead of storing null, so state() reads it back as
            // null.
            state.deviceAddress?.let {
                putString("pref_dashboard_notice_device", it)
            } ?: remove("pref_dashboard_notice_device")
        }

        // The signal is sent only after the edit is applied to the preferences, so a collector
        // that calls state() sees the new values.
        _changes.tryEmit(Unit)
    }

    /** The notices stored right now in preferences. */
    fun state(): State = with(GBApplication.getPrefs()) {
        // A missing or blank address reads as null, the same as the State default, so isNotEmpty
        // depends only on fields that were actually set.
        getString("pref_dashboard_notice_device", "")?.takeIf(String::isNotBlank).let {
            State(deviceAddress = it, migration = getBoolean("pref_dashboard_notice_migration", false))
        }
    }
}
