package nodomain.freeyourgadget.gadgetbridge.entities;

/** A sleep stage beginning at its timestamp and lasting its duration in minutes. */
public class GenericSleepStageSample extends AbstractTimeSample {
    public int stage;
    public int duration;

    public GenericSleepStageSample() {
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
