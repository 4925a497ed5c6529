/*
 * Holds one steps sample: the counts for one interval, plus the timestamp, device and user it
 * inherits from AbstractTimeSample, all of which Stratos4ProStepsSampleDao stores.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** Steps, distance and active calories the watch counted in one interval. */
public class Stratos4ProStepsSample extends AbstractTimeSample {
    public int steps;
    public int distanceCm;
    public int activeCalories;

    public Stratos4ProStepsSample() {
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getDistanceCm() {
        return distanceCm;
    }

    public void setDistanceCm(int distanceCm) {
        this.distanceCm = distanceCm;
    }

    public int getActiveCalories() {
        return activeCalories;
    }

    public void setActiveCalories(int activeCalories) {
        this.activeCalories = activeCalories;
    }
}
