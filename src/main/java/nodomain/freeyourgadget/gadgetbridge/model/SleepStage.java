package nodomain.freeyourgadget.gadgetbridge.model;

/** One stretch of a sleep session in one sleep kind; times in epoch ms, duration in seconds. */
public class SleepStage {
    private final ActivityKind kind;
    public final long startTime;
    private final long endTime;

    public SleepStage(ActivityKind kind, long startTime, long endTime) {
        this.kind = kind;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public ActivityKind getKind() {
        return kind;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDuration() {
        return (endTime - startTime) / 1000L;
    }
}
