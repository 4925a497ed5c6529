/*
 * Builds the settings screen for one widget instance from the fragment's arguments and stores its
 * values in that instance's own shared-preferences file. onCreatePreferences points the preference
 * manager at that file and creates an empty screen. renderSettings then fills the screen: it looks
 * up the widget type, works out the current variant, and renders the common widget settings
 * followed by the widget's own. It also wires the "widget_variant" preference to a bottom sheet of
 * variant previews. Picking a variant writes it either to the launcher store or to the dashboard
 * layout and calls renderSettings again, which clears the old screen and refresh handle before
 * rebuilding.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractPreferenceFragment
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.SettingsRenderHost
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingRenderer
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingsItem
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingsRefreshHandle
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.deviceSettings
import nodomain.freeyourgadget.gadgetbridge.util.Prefs
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetLayoutStore
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetRegistry
import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.LauncherWidgetStore
import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.variantFor
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.applyVitaBridgeBottomSheet
import org.slf4j.LoggerFactory

/**
 * Settings screen for a single widget instance. Binds to the per-instance
 * `widgetsettings_<instanceId>` SharedPreferences.
 */
class WidgetInstanceSettingsFragment : AbstractPreferenceFragment(), SettingsRenderHost {

    companion object {
        private val LOG = LoggerFactory.getLogger(WidgetInstanceSettingsFragment::class.java)
    }

    /**
     * Handle from the most recent render. It is cleaned up before each re-render and again in
     * onDestroyView, so renderer listeners never outlive the screen they were attached to.
     */
    private var refreshHandle: DeviceSettingsRefreshHandle? = null

    override fun notifyPreferenceChanged(key: String) {
        // No-op for widgets: their preferences are bound directly to the
        // per-instance shared preferences.
    }

    override fun onDestroyView() {
        // Released before super.onDestroyView so the renderer's hooks are dropped while the
        // preference views still exist.
        refreshHandle?.cleanup()
        refreshHandle = null
        super.onDestroyView()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Without an instance id the fragment returns before any screen is created or rendered.
        val instanceId = requireArguments().getString("widget_instance_id") ?: return
        // The file name must be set before the screen is created so every preference on it
        // persists into this instance's file.
        preferenceManager.sharedPreferencesName = "widgetsettings_" + instanceId
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
        renderSettings()
    }

    fun renderSettings() {
        val instanceId = requireArguments().getString("widget_instance_id") ?: return
        val widgetId = requireArguments().getString("widget_type_id") ?: return
        // The column count chooses which dashboard layout is searched for this instance's
        // placement; it defaults to 6 when absent.
        val columns = requireArguments().getInt("widget_columns", 6)
        val appWidgetId = requireArguments().getInt("widget_app_widget_id", AppWidgetManager.INVALID_APPWIDGET_ID)
        val widget = WidgetRegistry.byId(widgetId)
        if (widget == null) {
            LOG.error("Widget type {} is not available", widgetId)
            // An unknown widget type closes the hosting activity instead of leaving an empty
            // settings screen.
            requireActivity().finish()
            return
        }

        val title = widget.displayName(requireContext())
        requireActivity().title = title
        requireActivity().findViewById<TextView?>(nodomain.freeyourgadget.vitabridge.R.id.vb_settings_header_title)?.text = title

        // A launcher widget takes its variant from the launcher store, a grid
        // widget from its placement in the dashboard layout.
        val launcherWidget = LauncherWidgetStore.get(appWidgetId)
        // Null when this instance is not in the layout for the given column count; the variant
        // then comes from widget.variant(null).
        val placement = WidgetLayoutStore.layoutOf(WidgetLayoutStore.load(), columns)
            .firstOrNull { it.instance.instanceId == instanceId }
        val currentVariant = if (launcherWidget != null) {
            variantFor(requireContext(), appWidgetId, widget, launcherWidget)
        } else {
            widget.variant(placement?.variantId)
        }

        // Discard any prior render's declarative-settings refresh handle
        // before rebuilding the screen its listeners point at.
        refreshHandle?.cleanup()
        // The screen is emptied so that re-rendering after a variant change does not append a
        // second copy of every preference.
        preferenceScreen.removeAll()

        // A missing preferences object throws IllegalStateException rather than rendering against
        // nothing.
        val prefs = Prefs(
            GBApplication.getWidgetSharedPrefs(instanceId)
                ?: error("Required value was null.")
        )

        // The common widget settings followed by the widget's own, rendered
        // through the shared declarative-settings renderer.
        val merged = ArrayList<DeviceSettingsItem>()
        // The flag lets the common settings differ between launcher widgets and dashboard grid
        // widgets.
        val dashboard = deviceSettings { widgetCommonSettings(widget, launcherWidget != null) }
        merged.addAll(dashboard.callsToExecute)
        // The widget's own settings depend on the current variant, which is why a variant change
        // re-renders the whole screen.
        val widgetSettings = widget.settings(requireContext(), currentVariant)
        if (widgetSettings != null) {
            merged.addAll(widgetSettings.callsToExecute)
        }
        refreshHandle = DeviceSettingRenderer.render(
            merged,
            preferenceScreen,
            prefs,
            this,
        )

        // If neither settings block declared a "widget_variant" preference, there is nothing left
        // to wire.
        val variant = findPreference<Preference?>("widget_variant") ?: return
        if (launcherWidget != null) {
            // The summary shows the stored variant's name, or the "automatic" string when no
            // variant is stored.
            variant.summary = launcherWidget.variantId
                ?.let { getString(widget.variant(it).name) }
                ?: getString(nodomain.freeyourgadget.vitabridge.R.string.automatic)
            variant.setOnPreferenceClickListener {
                // Passing true makes the sheet offer the automatic entry; choosing it stores a
                // null variant id.
                showVariantSheet(widget, launcherWidget.variantId, true) { variantId ->
                    LauncherWidgetStore.setVariant(appWidgetId, variantId)
                    renderSettings()
                }
                true
            }
        } else if (placement != null) {
            // Grid widgets always have a concrete variant, so no automatic fallback text is needed
            // here.
            variant.summary = getString(widget.variant(placement.variantId).name)
            variant.setOnPreferenceClickListener {
                showVariantSheet(widget, placement.variantId, false) { variantId ->
                    WidgetLayoutStore.setVariant(columns, instanceId, variantId)
                    renderSettings()
                }
                true
            }
        } else {
            // Hidden when the instance is neither a launcher widget nor placed in the layout,
            // because there is no store to write a choice to.
            variant.isVisible = false
        }
    }

    override fun setInputTypeFor(key: String, inputType: Int) {
        // Only EditTextPreferences carry an editor whose input type can be
        // forced.
        (findPreference<Preference?>(key) as? EditTextPreference)
            ?.setOnBindEditTextListener { editText -> editText.inputType = inputType }
    }

    /**
     * Shows a full-width, fully expanded bottom sheet of variant previews. onSelect receives the
     * chosen id, or null for the automatic entry that only exists when instantApply is true.
     */
    fun showVariantSheet(widget: GBWidget, selectedId: String?, instantApply: Boolean, onSelect: (String?) -> Unit) {
        val sheet = BottomSheetDialog(requireContext())
        val content = layoutInflater.inflate(nodomain.freeyourgadget.vitabridge.R.layout.dashboard_widget_edit_sheet, null)
        val previews = content.findViewById<WidgetGridLayout>(nodomain.freeyourgadget.vitabridge.R.id.dashboard_edit_variants)
        // Launcher widgets additionally offer the automatic variant.
        val automatic = if (instantApply) ({
            onSelect(null)
            sheet.dismiss()
        }) else null
        showVariantPreviews(
            previews,
            widget,
            selectedId,
            automatic,
            selectedId == null,
            { id ->
                sheet.dismiss()
                // Callers re-render the screen from this callback, so the sheet is already
                // dismissed by then.
                onSelect(id)
            },
        )
        sheet.applyVitaBridgeBottomSheet(content)
        // Let the sheet span the full screen width.
        sheet.behavior.maxWidth = resources.displayMetrics.widthPixels
        // With collapsing skipped and the state set to expanded, the sheet opens at full height
        // and a drag closes it instead of leaving it half-open.
        sheet.behavior.skipCollapsed = true
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.show()
    }
}
