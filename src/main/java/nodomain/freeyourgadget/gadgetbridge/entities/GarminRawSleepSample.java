/*
 * Holds one raw sleep record for its DAO; kind is always stored, while heartRate and movement are
 * boxed, so a missing value stays null instead of becoming 0.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** One raw sleep minute: its kind, heart rate and movement. */
public class GarminRawSleepSample extends AbstractTimeSample {
    public int kind;
    public Integer heartRate;
    public Float movement;

    public GarminRawSleepSample() {
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public Integer getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(Integer heartRate) {
        this.heartRate = heartRate;
    }

    public Float getMovement() {
        return movement;
    }

    public void setMovement(Float movement) {
        this.movement = movement;
    }
}
