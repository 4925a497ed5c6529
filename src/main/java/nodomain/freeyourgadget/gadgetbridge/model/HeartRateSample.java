package nodomain.freeyourgadget.gadgetbridge.model;

/** A heart rate in beats per minute. */
public interface HeartRateSample extends TimeSample {
    int getHeartRate();
}
