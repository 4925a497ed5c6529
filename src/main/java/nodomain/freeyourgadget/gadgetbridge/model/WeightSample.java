package nodomain.freeyourgadget.gadgetbridge.model;

/** One weigh-in at a time in epoch milliseconds, with the impedance when the scale measured it. */
public interface WeightSample {
    long getTimestamp();

    float getWeightKg();

    Integer getImpedanceOhm();
}
