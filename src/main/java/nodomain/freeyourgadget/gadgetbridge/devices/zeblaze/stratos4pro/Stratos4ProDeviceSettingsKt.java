/*
 * Holds fixed option lists for the Stratos 4 Pro settings, both built once in the static
 * initializer. The first pairs measurement intervals of 5, 10, 30 and 60 minutes with their label
 * resources. The second lists six string resources used as labels for morning items.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.zeblaze.stratos4pro;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import nodomain.freeyourgadget.vitabridge.R;

public abstract class Stratos4ProDeviceSettingsKt {
    // measurement interval in minutes paired with its label resource
    public static final List MEASUREMENT_INTERVALS;
    /**
     * Holds label resources only. Unlike the intervals, no value is paired with each entry.
     */
    public static final List MORNING_ITEM_LABELS;

    static {
        MEASUREMENT_INTERVALS = CollectionsKt.listOf(new Pair[]{new Pair(5, R.string.interval_five_minutes), new Pair(10, R.string.interval_ten_minutes), new Pair(30, R.string.interval_thirty_minutes), new Pair(60, R.string.interval_1_hour)});
        MORNING_ITEM_LABELS = CollectionsKt.listOf(new Integer[]{R.string.battery, R.string.menuitem_sleep, R.string.steps, R.string.yesterdays_activity, R.string.menuitem_cycles, R.string.menuitem_events});
    }
}
