package nodomain.freeyourgadget.gadgetbridge.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Locale;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser;
import nodomain.freeyourgadget.gadgetbridge.model.DistanceUnit;
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers;

/** Body data of the user at a weigh-in, and distances as the user reads them. */
public class BcdUtil {
    /**
     * The body composition of a weigh-in from the user's profile (gender, height, age on the day
     * of the weigh-in), its lean mass scaled by the body-fat calibration's factor when one is
     * stored; null when the scale measured no impedance.
     */
    public static BodyCompositionCalculator.BodyComposition composition(DaoSession session, WeightSample sample) {
        if (sample == null || sample.getImpedanceOhm() == null) {
            return null;
        }
        ActivityUser user = new ActivityUser();
        LocalDate day = Instant.ofEpochMilli(sample.getTimestamp()).atZone(ZoneId.systemDefault()).toLocalDate();
        int age = Period.between(user.getActivityUserDateOfBirth(), day).getYears();
        Float k = VitaBridgeUiHelpers.INSTANCE.load(GBApplication.getContext()).getCalibrationK();
        return BodyCompositionCalculator.compute(user.getActivityUserGender(), age, heightCmAt(session, sample.getTimestamp()), sample.getWeightKg(), sample.getImpedanceOhm(), k != null ? k : 1.0);
    }

    public static BodyCompositionCalculator.BodyComposition compute(int gender, int ageYears, int heightCm, float weightKg, float impedanceOhm) {
        return BodyCompositionCalculator.compute(gender, ageYears, heightCm, weightKg, impedanceOhm);
    }

    /** The user's height at the time, from the profile. */
    public static int heightCmAt(DaoSession session, long timestamp) {
        return new ActivityUser().getHeightCm();
    }

    /**
     * How sleep is assigned to days: 0 (default) to the day the session ends on, counted from
     * 18:00 of the day before; 1 to the calendar day it ends on.
     */
    public static int getMode() {
        return GBApplication.getPrefs().getInt("vitabridge_sleep_day_mode", 0);
    }

    /** A distance in metres as text in the user's unit system: m or km, ft or mi. */
    public static String getFormattedDistanceLabel(float meters) {
        return getFormattedDistanceLabel((double) meters);
    }

    public static String getFormattedDistanceLabel(double meters) {
        if (GBApplication.getPrefs().getDistanceUnit() == DistanceUnit.IMPERIAL) {
            double miles = meters / 1609.344;
            return miles < 0.1
                    ? String.format(Locale.getDefault(), "%d ft", Math.round(meters * 3.28084))
                    : String.format(Locale.getDefault(), "%.2f mi", miles);
        }
        return meters < 1000
                ? String.format(Locale.getDefault(), "%d m", Math.round(meters))
                : String.format(Locale.getDefault(), "%.2f km", meters / 1000);
    }
}
