package nodomain.freeyourgadget.gadgetbridge.model;

/** A stress level from 0 to 100. */
public interface StressSample extends TimeSample {
    int getStress();
}
