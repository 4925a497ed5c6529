/*
 * Holds one weigh-in on top of the time sample fields: weight is always present, and impedance is
 * a nullable Integer so that a missing reading stays distinct from 0.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** One weigh-in: weight and, when the scale measured it, the body impedance. */
public class GenericWeightSample extends AbstractTimeSample implements nodomain.freeyourgadget.gadgetbridge.model.WeightSample {
    public float weightKg;
    public Integer impedanceOhm;

    public GenericWeightSample() {
    }

    public float getWeightKg() {
        return weightKg;
    }

    public void setWeightKg(float weightKg) {
        this.weightKg = weightKg;
    }

    public Integer getImpedanceOhm() {
        return impedanceOhm;
    }

    public void setImpedanceOhm(Integer impedanceOhm) {
        this.impedanceOhm = impedanceOhm;
    }
}
