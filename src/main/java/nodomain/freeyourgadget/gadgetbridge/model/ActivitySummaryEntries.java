/*
 * Builds a static, insertion-ordered table from heart rate zone keys to color resource ids, filled
 * once when the class loads.
 */
package nodomain.freeyourgadget.gadgetbridge.model;

import java.util.Map;

import nodomain.freeyourgadget.vitabridge.R;

public abstract class ActivitySummaryEntries {
    public static final Map<String, Integer> HR_ZONES = new HrZoneMap();
    static {
        // hrZoneNa gets 0 instead of a color resource id.
        HR_ZONES.put("hrZoneNa", 0);
        HR_ZONES.put("hrZoneWarmUp", R.color.hr_zone_warm_up_color);
        // Paired zones below share one id, so easy and fat burn, anaerobic and threshold, and
        // extreme and maximum each get the same color.
        Integer easyColor = R.color.hr_zone_easy_color;
        HR_ZONES.put("hrZoneEasy", easyColor);
        HR_ZONES.put("hrZoneFatBurn", easyColor);
        HR_ZONES.put("hrZoneAerobic", R.color.hr_zone_aerobic_color);
        Integer anaerobicColor = R.color.hr_zone_threshold_color;
        HR_ZONES.put("hrZoneAnaerobic", anaerobicColor);
        HR_ZONES.put("hrZoneThreshold", anaerobicColor);
        Integer maximumColor = R.color.hr_zone_maximum_color;
        HR_ZONES.put("hrZoneExtreme", maximumColor);
        HR_ZONES.put("hrZoneMaximum", maximumColor);
    }
}
