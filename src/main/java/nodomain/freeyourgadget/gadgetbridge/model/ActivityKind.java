package nodomain.freeyourgadget.gadgetbridge.model;

import nodomain.freeyourgadget.vitabridge.R;

/**
 * What the user was doing in a sample or a workout. The code is what samples and workout
 * summaries store; the label and icon show it.
 */
public enum ActivityKind {
    UNKNOWN(0, R.string.activity_type_unknown, R.drawable.ic_activity_unknown),
    ACTIVITY(1, R.string.activity_type_activity, R.drawable.ic_activity_unknown),
    LIGHT_SLEEP(2, R.string.activity_type_light_sleep, R.drawable.ic_activity_sleep),
    DEEP_SLEEP(3, R.string.activity_type_deep_sleep, R.drawable.ic_activity_sleep),
    REM_SLEEP(4, R.string.activity_type_rem_sleep, R.drawable.ic_activity_sleep),
    AWAKE_SLEEP(5, R.string.activity_type_awake_sleep, R.drawable.ic_activity_sleep),
    SLEEP_ANY(6, R.string.activity_type_sleep, R.drawable.ic_activity_sleep),
    WALKING(7, R.string.activity_type_walking, R.drawable.ic_activity_walking),
    RUNNING(8, R.string.activity_type_running, R.drawable.ic_activity_running),
    CYCLING(9, R.string.activity_type_biking, R.drawable.ic_activity_biking),
    SWIMMING(10, R.string.activity_type_swimming, R.drawable.ic_activity_swimming),
    STRENGTH_TRAINING(11, R.string.activity_type_strength_training, R.drawable.ic_activity_strength);

    public final int code;
    public final int label;
    public final int icon;

    ActivityKind(int code, int label, int icon) {
        this.code = code;
        this.label = label;
        this.icon = icon;
    }

    /** The kind stored under this code; an unknown code gives UNKNOWN. */
    public static ActivityKind fromCode(int code) {
        for (ActivityKind kind : values()) {
            if (kind.code == code) {
                return kind;
            }
        }
        return UNKNOWN;
    }

    public static boolean isSleep(ActivityKind kind) {
        return kind == LIGHT_SLEEP || kind == DEEP_SLEEP || kind == REM_SLEEP || kind == AWAKE_SLEEP || kind == SLEEP_ANY;
    }

    /** Whether the kind's speed is shown as a pace (time per distance) rather than a speed. */
    public static boolean isPaceActivity(ActivityKind kind) {
        return kind == WALKING || kind == RUNNING || kind == SWIMMING;
    }
}
