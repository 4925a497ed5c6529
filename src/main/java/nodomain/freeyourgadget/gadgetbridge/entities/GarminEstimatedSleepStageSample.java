package nodomain.freeyourgadget.gadgetbridge.entities;

/** An estimated sleep stage, stamped with the end of its span. */
public class GarminEstimatedSleepStageSample extends AbstractTimeSample {
    public int stage;

    public GarminEstimatedSleepStageSample() {
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }
}
