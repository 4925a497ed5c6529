package nodomain.freeyourgadget.gadgetbridge.model;

/** One heart-rate variability value in milliseconds. */
public interface HrvValueSample extends TimeSample {
    int getValue();
}
