package nodomain.freeyourgadget.gadgetbridge.model;

/** A measured value at a time in epoch milliseconds. */
public interface TimeSample {
    long getTimestamp();
}
