/*
 * Holds one heart-rate value; the field is a primitive int, so it is never null and its column is
 * NOT NULL.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** One heart-rate reading. */
public class GenericHeartRateSample extends AbstractTimeSample {
    public int heartRate;

    public GenericHeartRateSample() {
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }
}
