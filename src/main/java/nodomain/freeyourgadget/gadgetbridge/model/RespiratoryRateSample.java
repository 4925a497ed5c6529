package nodomain.freeyourgadget.gadgetbridge.model;

/** Breaths per minute, and whether the user was asleep. */
public interface RespiratoryRateSample extends TimeSample {
    float getRespiratoryRate();

    boolean isSleeping();
}
