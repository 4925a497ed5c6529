package nodomain.freeyourgadget.gadgetbridge.model;

/** A night's sleep score from 0 to 100. */
public interface SleepScoreSample extends TimeSample {
    int getSleepScore();
}
