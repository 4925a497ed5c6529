package nodomain.freeyourgadget.gadgetbridge.model;

/** A night's heart-rate variability summary: last night's and the weekly averages, and a verdict. */
public interface HrvSummarySample extends TimeSample {
    enum Status {
        NONE,
        POOR,
        LOW,
        UNBALANCED,
        BALANCED
    }

    Integer getWeeklyAverage();

    Integer getLastNightAverage();

    Status getStatus();
}
