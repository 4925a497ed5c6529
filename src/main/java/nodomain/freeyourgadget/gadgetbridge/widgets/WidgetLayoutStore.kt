/*
 * Persists the widget dashboard as one JSON string in the app preferences, holding a separate
 * widget layout for each column count. Every read goes through load(), which seeds and stores a
 * default layout from DashboardMigration the first time. Every write builds a new Dashboard and
 * goes through save(), which also signals changes so observers can reload. Column counts with no
 * stored layout are derived by placing the default layout's widgets one by one with
 * placeAtFirstFree. Each widget instance keeps its settings in its own SharedPreferences keyed by
 * instance id, so copying, replacing or resetting layouts also copies or deletes those settings.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import android.content.SharedPreferences

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.UUID

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import nodomain.freeyourgadget.gadgetbridge.GBApplication

import org.slf4j.LoggerFactory

/**
 * A persisted dashboard, mapping each column count to its own layout of widgets.
 *
 * Column counts without a stored layout are derived from the default one, see [WidgetLayoutStore.layoutOf].
 */
data class Dashboard(val layouts: Map<Int, List<WidgetPlacement>> = emptyMap())

/** A layout now stored for its column count, with the ids of its copied instances mapped from old to new. */
data class OwnedLayout(val layout: List<WidgetPlacement>, val remappedIds: Map<String, String>) {
    val placements: List<WidgetPlacement> get() = layout

    /** The id the instance [id] has in this layout. */
    fun idOf(id: String): String = remappedIds[id] ?: id
}

object WidgetLayoutStore {
    @JvmField val LOG = LoggerFactory.getLogger(WidgetLayoutStore::class.java)
    private val gson = Gson()
    /**
     * Captures the generic type Dashboard so Gson can rebuild the nested Map<Int,
     * List<WidgetPlacement>> when parsing.
     */
    private val dashboardType = object : TypeToken<Dashboard>() {}.type

    /** Emits each time the dashboard is saved. */
    @JvmField val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With a buffer of one, tryEmit in save() does not suspend; if a signal is still waiting in
     * the buffer for a slow collector, the next one is dropped, and with no collectors the signal
     * is simply discarded.
     */
    val changes = _changes.asSharedFlow()

    /** Every widget instance across all stored layouts. */
    fun instances(): List<WidgetInstance> = storedLayouts().values.flatten().map { it.instance }

    /** The layout for [columns] columns: the stored one, else one derived from the default layout. */
    fun layoutOf(dashboard: Dashboard, columns: Int): List<WidgetPlacement> {
        // A stored layout, even an empty list, wins over derivation.
        val stored = dashboard.layouts[columns]
        if (stored != null) return stored
        val derived = mutableListOf<WidgetPlacement>()
        // Widgets keep their default order and each goes to the first free slot given those
        // already placed, so earlier widgets claim the top. If there is no default layout, the
        // derived layout is empty.
        for (it in dashboard.layouts[DEFAULT_COLUMNS].orEmpty()) {
            derived.add(placeAtFirstFree(columns, derived, it))
        }
        return derived
    }

    /** A fresh random instance id of 12 hex digits. */
    internal fun newInstanceId(): String = UUID.randomUUID().toString().replace("-", "").take(12)

    /**
     * Copy every entry of [all] into [target], under the key [keyMapper] gives for it.
     * Entries whose key maps to null are skipped.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun copyAllPrefs(all: Map<String, *>, target: SharedPreferences, keyMapper: (String) -> String?) {
        // The androidx edit block collects every put and applies them together when the block
        // ends.
        target.edit {
            for ((key, value) in all) {
                val mappedKey = keyMapper(key) ?: continue
                // Values of any other type are skipped, and a Set is stored as a string set, the
                // only set type SharedPreferences holds.
                when (value) {
                    is Boolean -> putBoolean(mappedKey, value)
                    is String -> putString(mappedKey, value)
                    is Int -> putInt(mappedKey, value)
                    is Long -> putLong(mappedKey, value)
                    is Float -> putFloat(mappedKey, value)
                    is Set<*> -> putStringSet(mappedKey, value as Set<String>)
                }
            }
        }
    }

    /**
     * Add a fresh instance of each widget to every stored layout at the first free slot for its variant.
     *
     * Derived (unstored) layouts are untouched: they re-derive off the default layout.
     */
    @Synchronized
    fun addToStoredLayouts(list: List<Pair<GBWidget, WidgetVariant>>) {
        // Only stored layouts change, and each column count gets its own new instances, so adding
        // one widget to three stored layouts creates three ids.
        val updated = storedLayouts().mapValues { (columns, layout) ->
            val remaining = layout.toMutableList()
            for (pair in list) {
                val widget = pair.first
                val variant = pair.second
                LOG.info("Adding widget {} with variant {} to {} columns", widget.id, variant.id, columns)
                val instance = WidgetInstance(newInstanceId(), widget.id)
                val placement = WidgetPlacement(instance, variant.id, 0)
                remaining.add(placeAtFirstFree(columns, remaining, placement))
            }
            remaining
        }
        // All column counts are written in a single save, so only one change is signalled.
        save(Dashboard(updated))
    }

    /**
     * Make sure [columns] columns have a stored layout. A derived layout gets stored with copies of its
     * instances, each carrying a copy of the original's settings.
     */
    @Synchronized
    fun ownLayout(columns: Int): OwnedLayout {
        val dashboard = load()
        val stored = dashboard.layouts[columns]
        // An empty map tells the caller that no ids changed.
        if (stored != null) return OwnedLayout(stored, emptyMap())
        LOG.info("Storing the derived layout for {} columns", columns)
        val remappedIds = mutableMapOf<String, String>()
        val owned = layoutOf(dashboard, columns).map { placement ->
            val instance = placement.instance
            // A fresh id gives the copy its own settings file, so later edits do not leak into the
            // default layout's instance it was derived from.
            val copy = instance.copy(newInstanceId())
            val source = GBApplication.getWidgetSharedPrefs(instance.instanceId)
            val target = GBApplication.getWidgetSharedPrefs(copy.instanceId)
            // When either preference file is unavailable, no settings are copied, but the id is
            // still remapped.
            if (source != null && target != null) {
                copyAllPrefs(source.all, target) { it }
            }
            // Callers use this old-to-new map to translate ids they hold for the derived layout
            // into the stored copies.
            remappedIds[placement.instance.instanceId] = copy.instanceId
            placement.copy(instance = copy)
        }
        saveLayout(columns, owned)
        return OwnedLayout(owned, remappedIds)
    }

    /** Replace the whole dashboard, dropping the settings of instances no longer in any layout. */
    @Synchronized
    fun replaceLayouts(layouts: Map<Int, List<WidgetPlacement>>) {
        LOG.info("Replacing the dashboard with layouts {}", layouts.mapValues { it.value.size })
        // Ids that appear in any of the new layouts keep their settings.
        val keptIds = layouts.values.flatten().map { it.instance.instanceId }.toSet()
        // This reads the dashboard as it is now, so it has to run before the save below, which
        // would make the old instances invisible.
        for (instance in instances()) {
            if (!keptIds.contains(instance.instanceId)) {
                GBApplication.deleteWidgetSharedPrefs(instance.instanceId)
            }
        }
        save(Dashboard(layouts))
    }

    /**
     * Drop the layout for [columns] columns and its widgets' settings. The default layout is rebuilt
     * from scratch, others fall back to being derived.
     */
    @Synchronized
    fun resetLayout(columns: Int) {
        LOG.info("Resetting the layout for {} columns", columns)
        val dashboard = load()
        // A derived layout has no stored entry, so nothing is deleted for it.
        for (placement in dashboard.layouts[columns].orEmpty()) {
            GBApplication.deleteWidgetSharedPrefs(placement.instance.instanceId)
        }
        if (columns == DEFAULT_COLUMNS) {
            // The default layout cannot fall back to derivation, so it is rebuilt fresh from
            // DashboardMigration.
            save(dashboard.copy(layouts = dashboard.layouts + (columns to DashboardMigration.migrate())))
        } else {
            // Once the key is gone, layoutOf derives this column count from the default layout
            // again.
            save(dashboard.copy(layouts = dashboard.layouts - columns))
        }
    }

    /** Show the instance [instanceId] of the layout for [columns] columns as [variantId]. */
    @Synchronized
    fun setVariant(columns: Int, instanceId: String, variantId: String?) {
        val owned = ownLayout(columns)
        val id = owned.idOf(instanceId)
        saveLayout(columns, owned.layout.map {
            if (it.instance.instanceId == id && variantId != null) it.copy(variantId = variantId) else it
        })
    }

    /** Store [layout] as the layout for [columns] columns. */
    @Synchronized
    fun saveLayout(columns: Int, layout: List<WidgetPlacement>) {
        // This reads, changes and writes back, and it replaces any existing layout for the same
        // count.
        val dashboard = load()
        save(dashboard.copy(layouts = dashboard.layouts + (columns to layout)))
    }

    /** Our stored layouts. */
    fun storedLayouts(): Map<Int, List<WidgetPlacement>> = load().layouts

    @Synchronized
    fun load(): Dashboard {
        // A missing key reads as an empty string, which counts as blank below.
        val raw = GBApplication.getPrefs().getString(PREF_DASHBOARD_LAYOUTS, "")!!
        // The first run stores the seeded default, so later loads parse it and do not migrate
        // again.
        if (raw.isBlank()) {
            val dashboard = Dashboard(mapOf(DEFAULT_COLUMNS to DashboardMigration.migrate()))
            save(dashboard)
            return dashboard
        }
        return try {
            val dashboard: Dashboard = gson.fromJson(raw, dashboardType)
            dashboard
        } catch (e: Exception) {
            LOG.error("Failed to parse the dashboard, treating it as empty", e)
            // The fallback is not saved, so the unparsable string stays in the preferences until
            // the next save overwrites it.
            Dashboard(mapOf(DEFAULT_COLUMNS to emptyList()))
        }
    }

    @Synchronized
    private fun save(dashboard: Dashboard) {
        LOG.debug("Saving dashboard with layouts {}", dashboard.layouts.mapValues { it.value.size })
        GBApplication.getPrefs().preferences.edit {
            putString(PREF_DASHBOARD_LAYOUTS, gson.toJson(dashboard))
        }
        // The signal is sent after the edit is applied, so observers that reload get the new
        // dashboard.
        _changes.tryEmit(Unit)
    }

    /** The column count of the default layout, which the other column counts derive from. */
    private const val DEFAULT_COLUMNS = 6

    /**
     * The key in the app preferences that holds the whole dashboard as JSON.
     */
    private const val PREF_DASHBOARD_LAYOUTS = "pref_dashboard_layouts"

}
