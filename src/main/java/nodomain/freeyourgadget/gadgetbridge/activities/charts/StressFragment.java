package nodomain.freeyourgadget.gadgetbridge.activities.charts;

import nodomain.freeyourgadget.vitabridge.R;

/** Stress levels as the stress charts band them. */
public class StressFragment {
    /** The bands of a stress value; UNKNOWN for values that were not measured. */
    public enum StressType {
        UNKNOWN(R.color.gauge_line_color),
        RELAXED(R.color.training_load_low),
        MILD(R.color.training_readiness_moderate),
        MODERATE(R.color.training_readiness_low),
        HIGH(R.color.training_readiness_poor);

        /** The colour the band is drawn in. */
        public final int colorId;

        StressType(int colorId) {
            this.colorId = colorId;
        }

        /**
         * The band of [stress] by a device's range starts, e.g. {0, 40, 60, 80}: 0..39 relaxed,
         * 40..59 mild, 60..79 moderate, 80 and above high.
         */
        public static StressType fromStress(int[] ranges, int stress) {
            if (stress <= 0) {
                return UNKNOWN;
            }
            StressType[] bands = {RELAXED, MILD, MODERATE, HIGH};
            StressType type = RELAXED;
            for (int i = 0; i < ranges.length && i < bands.length; i++) {
                if (stress >= ranges[i]) {
                    type = bands[i];
                }
            }
            return type;
        }
    }
}
