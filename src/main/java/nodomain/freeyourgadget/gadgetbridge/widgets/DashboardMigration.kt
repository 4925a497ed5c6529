/*
 * Turns the dashboard layout kept in the older preferences into cell-grid placements when the new
 * dashboard is first set up. migrate checks whether any legacy pref exists and returns the default
 * layout when none does. Otherwise it parses the saved layout JSON, or rebuilds entries from the
 * saved order and column flags while copying the today and goals settings into their instance
 * prefs. legacyPlacements maps each display key to a widget id and a variant and packs the results
 * into 6 columns. migrate runs it both with and without the number-variant swap to detect a
 * changed look and raise a notice.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.ActiveCaloriesWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.CaloriesWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.StressWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.Vo2MaxWidget
import org.slf4j.LoggerFactory

/** One-shot migration from the legacy, name-based layout prefs to the cell-grid layout. */
@Suppress("DEPRECATION")
object DashboardMigration {
    private val LOG = LoggerFactory.getLogger(DashboardMigration::class.java)

    /** The legacy default widget order, used when the order pref was never set. */
    private val DEFAULT_ORDER = listOf(
        "today", "goals", "steps", "distance",
        "activetime", "sleep", "bodyenergy", "stress_segmented", "hrv",
        "bloodpressure", "vo2max", "calories_active", "calories_segmented"
    )
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson builds LegacyLayoutEntry objects
     * rather than plain maps.
     */
    private val legacyListType = object : TypeToken<List<LegacyLayoutEntry>>() {}.type

    /** Map the legacy layout onto cells, first fit, 6 columns wide. */
    fun legacyPlacements(
        legacyLayout: List<LegacyLayoutEntry>,
        smallNumber: Boolean
    ): ArrayList<WidgetPlacement> {
        val placements = ArrayList<WidgetPlacement>()
        // Each entry is destructured in component order as instance id, display key and span.
        for ((instanceId, displayKey, span) in legacyLayout) {
            // Display keys that named a variant are split into a widget id plus that variant.
            val (widgetId, variantId) = when (displayKey) {
                "stress_simple" ->
                    StressWidget.id to StressWidget.SIMPLE.id

                "stress_breakdown" ->
                    StressWidget.id to StressWidget.BREAKDOWN.id

                "stress_segmented" ->
                    StressWidget.id to StressWidget.SEGMENTED.id

                "calories_segmented" ->
                    CaloriesWidget.id to CaloriesWidget.SEGMENTED.id

                "vo2max_running" -> {
                    // Both vo2max keys become the gauge variant. The sport goes into the
                    // instance's own widget prefs, and nothing is written when those prefs are
                    // null; each call writes the same value again.
                    GBApplication.getWidgetSharedPrefs(instanceId)?.edit { putString("sport", "running") }
                    Vo2MaxWidget.id to WidgetVariant.GAUGE.id
                }

                "vo2max_cycling" -> {
                    GBApplication.getWidgetSharedPrefs(instanceId)?.edit { putString("sport", "cycling") }
                    Vo2MaxWidget.id to WidgetVariant.GAUGE.id
                }

                "calories_active" ->
                    ActiveCaloriesWidget.id to WidgetVariant.GAUGE.id

                "today", "goals" ->
                    displayKey to when {
                        // A legacy span of 2 or more gives LARGE; a span of 1 gives OVERVIEW_TALL.
                        span >= 2 -> WidgetVariant.LARGE
                        else -> WidgetVariant.OVERVIEW_TALL
                    }.id

                else ->
                    displayKey to (WidgetRegistry.byId(displayKey)?.variants
                        ?.first()?.id
                        ?: "")
            }.let { (widgetId, variantId) ->
                widgetId to variantId.let {
                    // With smallNumber off, the mapped variant is kept as is; migrate uses this as
                    // the one-to-one mapping.
                    if (!smallNumber) {
                        return@let it
                    }
                    // An id unknown to the registry keeps its mapped variant, even an empty one.
                    val variants = WidgetRegistry.byId(widgetId)?.variants ?: return@let it
                    if (WidgetVariant.NUMBER !in variants) {
                        return@let it
                    }

                    // Example: steps normally maps to the first variant in its list, but with
                    // smallNumber it becomes NUMBER whenever its variant list offers NUMBER.
                    WidgetVariant.NUMBER.id
                }
            }
            // Entries keep their legacy order; each one starts at column 0 and is positioned
            // against the placements already made.
            placements.add(
                placeAtFirstFree(6, placements, WidgetPlacement(WidgetInstance(instanceId, widgetId), variantId, 0))
            )
        }
        return placements
    }

    /**
     * Migrate the legacy layout, if there is one, to the cell grid.
     *
     * @return The migrated placements, or the default layout if nothing was saved.
     */
    fun migrate(): ArrayList<WidgetPlacement> {
        // Any legacy dashboard pref means the dashboard existed before the cell grid
        val wasUpgrade = with(GBApplication.getPrefs()) {
            // It is an upgrade when the explicit flag is set, or when either the legacy layout or
            // the legacy order pref exists.
            val wasUpgrade = getBoolean(
                "pref_dashboard_upgrade",
                false
            ) || preferences.run {
                contains("pref_dashboard_layout") || contains("pref_dashboard_widgets_order")
            }
            // The flag is cleared whatever the outcome, so it counts for this run only.
            preferences.edit { remove("pref_dashboard_upgrade") }

            wasUpgrade
        }

        // No legacy prefs at all means a fresh dashboard.
        if (!wasUpgrade) {
            LOG.info("Creating the default dashboard")
            return DashboardDefaults.placements()
        }

        // A missing or blank layout, or one that fails to parse, falls through to the order-based
        // rebuild. A JSON null parses to an empty list instead, which does not fall through.
        val legacyLayout = GBApplication.getPrefs().getString("pref_dashboard_layout", "").takeIf(String::isNotBlank)
            ?.let {
                try {
                    gson.fromJson<List<LegacyLayoutEntry>>(it, legacyListType).orEmpty()
                } catch (exception: Exception) {
                    LOG.error("Failed to parse the legacy widget layout", exception)
                    null
                }
            }
            ?: with(GBApplication.getPrefs()) {
                // A missing order pref yields the legacy default order, which happens when only
                // the upgrade flag was set.
                val support = getString("pref_dashboard_widgets_order", DEFAULT_ORDER.joinToString(","))
                // Blank pieces are dropped, so "today,,steps" yields two keys.
                val order = support!!.split(",").filter(String::isNotBlank)
                // Because && binds tighter than ||, today or goals get span 2 unless their own
                // two-column flag is false; every other key gets span 1.
                val entries = order.map { key ->
                    LegacyLayoutEntry(
                        key,
                        key,
                        if (key == "today" && getBoolean(
                                "dashboard_widget_today_2columns", true
                            ) || key == "goals" && getBoolean("dashboard_widget_goals_2columns", true)
                        ) 2 else 1
                    )
                }
                // All global prefs are read as one map and offered to each widget's copy step.
                val sharedPrefs = preferences

                // The key mapper keeps the today widget's keys without their
                // "dashboard_widget_today_" prefix; other keys map to null and are skipped.
                if ("today" in order) {
                    GBApplication.getWidgetSharedPrefs("today")?.let {
                        WidgetLayoutStore.copyAllPrefs(sharedPrefs.all, it) { key ->
                            WidgetValueMapper(19).invoke(key) as String?
                        }
                    }
                }

                if ("goals" in order) {
                    GBApplication.getWidgetSharedPrefs("goals")?.let {
                        // Goals entries keep their keys without the "dashboard_widget_goals_" prefix.
                        WidgetLayoutStore.copyAllPrefs(sharedPrefs.all, it) { key ->
                            WidgetValueMapper(20).invoke(key) as String?
                        }
                    }
                }

                entries
            }

        LOG.info("Migrating {} dashboard widgets to the cell grid", legacyLayout.size)
        // The legacy default with both two-column flags on; a layout equal to it gets the current
        // default layout instead of a literal mapping.
        val defaultLayout = DEFAULT_ORDER.map { key ->
            LegacyLayoutEntry(
                key,
                key,
                if (key == "today" || key == "goals") 2 else 1
            )
        }
        val placements = if (legacyLayout == defaultLayout) {
            DashboardDefaults.placements()
        } else {
            legacyPlacements(legacyLayout, true)
        }
        // Let the user know when the migrated layout differs from a plain one-to-one mapping
        if (placements != legacyPlacements(legacyLayout, false)) {
            // copy keeps any device address already stored in the notice and only sets the
            // migration flag.
            DashboardNotices.set(
                DashboardNotices.state().copy(migration = true)
            )
        }
        return placements
    }
}
