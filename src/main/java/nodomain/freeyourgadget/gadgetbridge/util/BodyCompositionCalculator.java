package nodomain.freeyourgadget.gadgetbridge.util;

/**
 * Body composition from a bioimpedance weigh-in. The lean body mass comes from height squared
 * over impedance, weight, age and gender (the equation the body-fat calibration uses, an unknown
 * gender taking the mean of both); the rest follows from it: water is 73 % of the lean mass, bone
 * 5 % of it, muscle the lean mass without bone, and the basal metabolic rate is Katch–McArdle's.
 */
public class BodyCompositionCalculator {
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    public static class BodyComposition {
        private final float bodyFatPercent;
        private final float bodyWaterPercent;
        private final float muscleMassKg;
        private final float boneMassKg;
        private final int basalMetabolicRate;

        public BodyComposition(float bodyFatPercent, float bodyWaterPercent, float muscleMassKg, float boneMassKg, int basalMetabolicRate) {
            this.bodyFatPercent = bodyFatPercent;
            this.bodyWaterPercent = bodyWaterPercent;
            this.muscleMassKg = muscleMassKg;
            this.boneMassKg = boneMassKg;
            this.basalMetabolicRate = basalMetabolicRate;
        }

        public float getBodyFatPercent() {
            return bodyFatPercent;
        }

        public float getBodyWaterPercent() {
            return bodyWaterPercent;
        }

        public float getMuscleMassKg() {
            return muscleMassKg;
        }

        public float getBoneMassKg() {
            return boneMassKg;
        }

        public int getBasalMetabolicRate() {
            return basalMetabolicRate;
        }
    }

    /** The lean body mass in kg; null for inputs outside 100–240 cm, 30–250 kg or 150–1200 Ω. */
    public static Double leanBodyMassKg(int gender, double heightCm, double weightKg, int ageYears, double impedanceOhm) {
        if (!(heightCm >= 100 && heightCm <= 240) || !(weightKg >= 30 && weightKg <= 250)
                || !(impedanceOhm >= 150 && impedanceOhm <= 1200)) {
            return null;
        }
        double age = ageYears >= 12 && ageYears <= 100 ? ageYears : 28;
        double heightSquaredOverImpedance = heightCm * heightCm / impedanceOhm;
        double female = 0.205 * weightKg + 0.53 * heightSquaredOverImpedance - 0.12 * age + 3.5;
        double male = 0.205 * weightKg + 0.637 * heightSquaredOverImpedance - 0.18 * age + 12.5;
        double lbm = gender == GENDER_FEMALE ? female : gender == GENDER_MALE ? male : (female + male) / 2;
        return lbm > 10 && lbm < weightKg ? lbm : null;
    }

    /** The composition of the weigh-in, or null when its values give no lean mass. */
    public static BodyComposition compute(int gender, int ageYears, int heightCm, float weightKg, float impedanceOhm) {
        return compute(gender, ageYears, heightCm, weightKg, impedanceOhm, 1.0);
    }

    /** As above, with the lean mass times the body-fat calibration's factor k. */
    public static BodyComposition compute(int gender, int ageYears, int heightCm, float weightKg, float impedanceOhm, double k) {
        Double raw = leanBodyMassKg(gender, heightCm, weightKg, ageYears, impedanceOhm);
        if (raw == null) {
            return null;
        }
        double lbm = raw * k;
        double bone = lbm * 0.05;
        return new BodyComposition(
                (float) ((weightKg - lbm) / weightKg * 100),
                (float) (lbm * 0.73 / weightKg * 100),
                (float) (lbm - bone),
                (float) bone,
                (int) Math.round(370 + 21.6 * lbm));
    }
}
