/*
 * Shows one stored dashboard widget layout as a debug preference screen, picked by the column
 * count passed in the fragment arguments. onCreatePreferences reads that count and sets up a reset
 * or delete action. onResume and a confirmed base reset rebuild the widget list from
 * WidgetLayoutStore. Tapping a widget opens a dialog with its placement and sorted instance
 * settings. From that dialog, the settings activity can be started for the matching instance in
 * this layout.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.debug

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.TreeMap
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.WidgetInstanceSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetLayoutStore
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetPlacement
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetRegistry
import nodomain.freeyourgadget.gadgetbridge.widgets.getWidgetSharedPrefs
import nodomain.freeyourgadget.vitabridge.R

class DashboardLayoutDebugFragment : AbstractDebugFragment() {
    /**
     * The default is replaced in onCreatePreferences by the ARG_COLUMNS argument, and
     * Bundle.getInt yields 0 when that key is absent.
     */
    private var columns = 6

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.debug_preferences_dashboard_layout, rootKey)

        columns = requireArguments().getInt(ARG_COLUMNS)
        preferenceScreen?.title = "$columns columns"

        // The 6-column layout is the base layout, migrated from the legacy config
        val base = columns == 6
        // One base flag drives the title, summary, icon, button label and post-confirm behaviour,
        // so they always agree.
        val actionTitle = if (base) {
            "Reset layout"
        } else {
            "Delete layout"
        }
        findPreference<Preference>(PREF_DEBUG_DASHBOARD_LAYOUT_RESET)!!.apply {
            title = actionTitle
            summary = if (base) {
                "Migrate the legacy config again for this layout"
            } else {
                "Derive this layout from the base layout again"
            }
            setIcon(
                if (base) {
                    R.drawable.ic_settings_backup_restore
                } else {
                    R.drawable.ic_delete
                },
            )

            onClick(PREF_DEBUG_DASHBOARD_LAYOUT_RESET) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(actionTitle)
                    .setMessage(R.string.are_you_sure)
                    .setPositiveButton(if (base) R.string.reset else R.string.delete) { _, _ ->
                        WidgetLayoutStore.resetLayout(columns)
                        // The base layout is redrawn in place after its reset, while for any other
                        // column count the screen is popped instead of listing the removed layout.
                        if (base) {
                            reloadWidgets()
                        } else {
                            parentFragmentManager.popBackStack()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes made in WidgetInstanceSettingsActivity when
        // the user returns.
        reloadWidgets()
    }

    override fun onPrepareMenu(menu: Menu) = Unit
    override fun onMenuClosed(menu: Menu) = Unit

    private fun reloadWidgets() {
        val header = findPreference<Preference>(PREF_DEBUG_DASHBOARD_LAYOUT_HEADER_WIDGETS)!!
        val widgetsCategory = header as PreferenceCategory
        // Earlier dynamic rows are cleared first so repeated reloads do not duplicate entries.
        removeDynamicPrefs(widgetsCategory)
        // A column count with no stored layout gives an empty list and the header "Widgets (0)".
        val widgets = WidgetLayoutStore.storedLayouts()[columns] ?: emptyList()
        widgetsCategory.title = "Widgets (${widgets.size})"
        for (placement in widgets) {
            // An unregistered type id still gets a row, labelled with the raw id plus "(unknown)"
            // and the generic widget icon.
            val type: GBWidget? = WidgetRegistry.byId(placement.instance.typeId)
            addDynamicPref(
                widgetsCategory,
                type?.let { it.displayName(requireContext()) }
                    ?: "${placement.instance.typeId} (unknown)",
                "${placement.instance.instanceId} · ${placement.variantId} · x=${placement.x}",
                type?.icon ?: R.drawable.ic_widgets,
            ) {
                showInstance(placement)
            }
        }
    }

    private fun showInstance(placement: WidgetPlacement) {
        // Missing widget shared preferences are treated as an empty map, which ends up as "No
        // settings" in the dialog.
        val prefs: Map<String, *> = getWidgetSharedPrefs(placement.instance.instanceId)?.all ?: emptyMap<String, Any?>()
        // TreeMap sorts the keys, so settings stored as b then a are listed as a then b.
        val instanceSettings = TreeMap(prefs).entries.joinToString("\n") { "${it.key} = ${it.value}" }
            .ifEmpty { "No settings" }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(placement.instance.instanceId)
            .setMessage(
                "type = ${placement.instance.typeId}\n" +
                    "variant = ${placement.variantId}\n" +
                    "x = ${placement.x}\n\n$instanceSettings",
            )
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.menuitem_settings) { _, _ ->
                val instance = synchronized(WidgetLayoutStore) {
                    val layout = WidgetLayoutStore.ownLayout(columns)
                    val internalId = layout.idOf(placement.instance.instanceId)
                    layout.placements
                        .firstOrNull { it.instance.instanceId == internalId }
                        ?.instance
                } ?: return@setNeutralButton
                startActivity(
                    Intent(
                        requireContext(),
                        WidgetInstanceSettingsActivity::class.java,
                    ).apply {
                        // These extra keys hand the instance id, type id and column count to the
                        // settings activity.
                        putExtra("widget_instance_id", instance.instanceId)
                        putExtra("widget_type_id", instance.typeId)
                        putExtra("widget_columns", columns)
                    },
                )
            }
            .show()
    }

    companion object {
        /**
         * ARG_COLUMNS is read in onCreatePreferences, and the two preference keys must match those
         * in debug_preferences_dashboard_layout, or the non-null assertions fail.
         */
        private const val ARG_COLUMNS = "columns"
        private const val PREF_DEBUG_DASHBOARD_LAYOUT_HEADER_WIDGETS =
            "pref_debug_dashboard_layout_header_widgets"
        private const val PREF_DEBUG_DASHBOARD_LAYOUT_RESET =
            "pref_debug_dashboard_layout_reset"
    }
}
