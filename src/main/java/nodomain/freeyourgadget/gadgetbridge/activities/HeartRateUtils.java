package nodomain.freeyourgadget.gadgetbridge.activities;

/** Which heart-rate readings are plausible; devices report 0 or 255 for "no reading". */
public class HeartRateUtils {
    public static final int MIN_HEART_RATE_VALUE = 10;
    public static final int MAX_HEART_RATE_VALUE = 250;

    private static final HeartRateUtils INSTANCE = new HeartRateUtils();

    public static HeartRateUtils getInstance() {
        return INSTANCE;
    }

    public boolean isValidHeartRateValue(int value) {
        return value > MIN_HEART_RATE_VALUE && value < MAX_HEART_RATE_VALUE;
    }
}
