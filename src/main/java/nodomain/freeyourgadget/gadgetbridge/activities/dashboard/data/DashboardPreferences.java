/*
 * Gives access to the shared preferences returned by GBApplication.getPrefs() and keeps a fixed set
 * of three dashboard preference keys, built once when the class loads.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard.data;

import android.content.SharedPreferences;

import java.util.Set;

import kotlin.collections.ArraysKt;
import nodomain.freeyourgadget.gadgetbridge.GBApplication;

public final class DashboardPreferences
{
    private static final Set<String> ALL_KEYS;

    public final SharedPreferences preferences;

    static
    {
        String[] keys = new String[]{"dashboard_cards_enabled", "dashboard_devices_all", "dashboard_devices_multiselect"};
        ALL_KEYS = ArraysKt.toSet(keys);
    }

    public DashboardPreferences(int i)
    {
        this.preferences = GBApplication.getPrefs().getPreferences();
    }
}
