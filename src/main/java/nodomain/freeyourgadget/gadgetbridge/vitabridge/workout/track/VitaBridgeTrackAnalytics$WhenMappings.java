/*
 * Lookup table indexed by WorkoutCategory ordinal. Only ordinal 2 maps to branch 1, and every
 * other category stays 0.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory;

public abstract class VitaBridgeTrackAnalytics$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] iArr = new int[WorkoutCategory.values().length];
        try {
            iArr[2] = 1;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = iArr;
    }
}
