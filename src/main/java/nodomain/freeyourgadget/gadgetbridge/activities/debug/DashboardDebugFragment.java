/*
 * Debug preference screen for dashboard layouts. It lists each stored layout as a dynamic entry
 * under the layouts header, sorted by column count and showing its widget count, and tapping an
 * entry opens a DashboardLayoutDebugFragment for that column count. Two actions change the stored
 * state, each behind a confirmation dialog and each holding the WidgetLayoutStore instance's lock:
 * a reset that clears the stored layouts, and an action that adds every variant of every
 * registered widget. The list is rebuilt from the store after either change and on every resume.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.debug;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;

import androidx.preference.PreferenceCategory;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;
import kotlin.Unit;
import nodomain.freeyourgadget.gadgetbridge.GBApplication;

import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardNotices;
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget;
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetLayoutStore;
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetRegistry;
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant;
import nodomain.freeyourgadget.vitabridge.R;

public final class DashboardDebugFragment extends AbstractDebugFragment {
    private static final String PREF_DEBUG_DASHBOARD_HEADER_LAYOUTS = "pref_debug_dashboard_header_layouts";
    private static final String PREF_DEBUG_DASHBOARD_RESET = "pref_debug_dashboard_reset";
    private static final String PREF_DEBUG_DASHBOARD_ADD_ALL_VARIANTS = "pref_debug_dashboard_add_all_variants";
    public static final DashboardDebugFragment$Companion Companion = new DashboardDebugFragment$Companion();

    @Override
    public void onPrepareMenu(Menu menu) {
    }

    @Override
    public void onMenuClosed(Menu menu) {
    }

    private static final Unit showResetConfirmation(DashboardDebugFragment dashboardDebugFragment) {
        String title = "Reset dashboard";
        new MaterialAlertDialogBuilder(dashboardDebugFragment.requireContext(), 0)
                .setTitle(title)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.reset, (dialog, which) -> resetDashboard(dashboardDebugFragment, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
        return Unit.INSTANCE;
    }

    private static final void resetDashboard(DashboardDebugFragment dashboardDebugFragment, DialogInterface dialogInterface, int i) {
        WidgetLayoutStore widgetLayoutStore = WidgetLayoutStore.INSTANCE;
        // Locking the store instance keeps this multi-step edit from interleaving with other code
        // that locks the same object.
        synchronized (widgetLayoutStore) {
            WidgetLayoutStore.LOG.info("Resetting the dashboard");
            DashboardNotices.set(DashboardNotices.State.NONE);

            SharedPreferences sharedPreferences = GBApplication.getPrefs().getPreferences();
            SharedPreferences.Editor edit = sharedPreferences.edit();

            // Drop the stored layouts and mark the upgrade as done
            edit.remove("pref_dashboard_layouts");
            edit.putBoolean("pref_dashboard_upgrade", true);
            edit.apply();
            // tryEmit does not suspend, so it can be called inside the synchronized block after
            // the edit is applied.
            WidgetLayoutStore._changes.tryEmit(Unit.INSTANCE);
        }
        // The reload runs after the lock is released, so the list shows the reset state.
        dashboardDebugFragment.reloadLayouts();
    }

    private static final Unit showAddAllVariantsConfirmation(DashboardDebugFragment dashboardDebugFragment) {
        String title = "Add every widget variant";
        new MaterialAlertDialogBuilder(dashboardDebugFragment.requireContext(), 0)
                .setTitle(title)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.yes, (dialog, which) -> addAllVariants(dashboardDebugFragment, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
        return Unit.INSTANCE;
    }

    private static final void addAllVariants(DashboardDebugFragment dashboardDebugFragment, DialogInterface dialogInterface, int i) {
        WidgetLayoutStore widgetLayoutStore = WidgetLayoutStore.INSTANCE;
        synchronized (widgetLayoutStore) {
            // Collects one (widget, variant) pair for each variant of each registered widget, in
            // registry order, and adds them all in a single addToStoredLayouts call.
            Iterable<GBWidget> all = WidgetRegistry.all();
            List<Pair<GBWidget, WidgetVariant>> pairs = new ArrayList<>();
            for (GBWidget widget : all) {
                Iterable<WidgetVariant> variants = widget.getVariants();
                for (WidgetVariant variant : variants) {
                    pairs.add(new Pair<>(widget, variant));
                }
            }

            widgetLayoutStore.addToStoredLayouts(pairs);
        }
        dashboardDebugFragment.reloadLayouts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume shows changes made while this screen was hidden.
        reloadLayouts();
    }

    private void reloadLayouts() {
        PreferenceCategory headerCategory = (PreferenceCategory) findPreference("pref_debug_dashboard_header_layouts");
        headerCategory.getClass();
        PreferenceCategory category = headerCategory;
        // Old dynamic entries are removed first, so repeated reloads don't duplicate rows.
        removeDynamicPrefs(category);
        Map dashboardLayouts = WidgetLayoutStore.INSTANCE.storedLayouts();
        dashboardLayouts.getClass();
        // TreeMap orders entries by ascending column count, e.g. 4, 6, 8.
        Map sortedMap = new TreeMap<>(dashboardLayouts);

        for (Object item : sortedMap.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            Integer columns = (Integer) entry.getKey();
            List widgets = (List) entry.getValue();
            // 6 is also the default column count in WidgetGridLayout and
            // WidgetInstanceSettingsActivity. For example, key 6 with 5 widgets gets the title "6
            // columns (base)".
            boolean isBase = columns != null && columns.intValue() == 6;
            String suffix = isBase ? " (base)" : "";
            int count = widgets.size();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder
                    .append(columns)
                    .append(" columns").append(suffix);

            // Each entry's click action captures its own column count, so it opens the matching
            // layout.
            addDynamicPref(
                    category,
                    stringBuilder.toString(),
                    count + " widgets",
                    R.drawable.ic_dashboard,
                    () -> openLayoutDetails(this, columns)
            );
        }
    }

    private static final Unit openLayoutDetails(DashboardDebugFragment dashboardDebugFragment, Integer columns) {
        DashboardLayoutDebugFragment layoutFragment = new DashboardLayoutDebugFragment();
        Bundle bundle = new Bundle();
        // The detail fragment reads the column count from the "columns" argument.
        bundle.putInt("columns", columns);
        layoutFragment.setArguments(bundle);
        dashboardDebugFragment.goTo(layoutFragment);
        return Unit.INSTANCE;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.debug_preferences_dashboard, rootKey);
        // Both actions only open a confirmation dialog; the change runs from the dialog's positive
        // button.
        onClick("pref_debug_dashboard_reset", () -> {
            return showResetConfirmation(this);
        });
        onClick("pref_debug_dashboard_add_all_variants", () -> {
            return showAddAllVariantsConfirmation(this);
        });
    }
}
