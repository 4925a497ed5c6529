package nodomain.freeyourgadget.gadgetbridge.model;

import java.util.List;

/**
 * One stretch of sleep: its stages in order, from the first asleep sample to the last; times in
 * epoch ms, durations in seconds. A session shorter than three hours counts as a nap.
 */
public class SleepSession {
    public static final long NAP_LIMIT_MS = 3 * 60 * 60 * 1000L;

    private final List<SleepStage> stages;

    public SleepSession(List<SleepStage> stages) {
        this.stages = stages;
    }

    public List<SleepStage> getStages() {
        return stages;
    }

    public long getStartTime() {
        return stages.get(0).getStartTime();
    }

    public long getEndTime() {
        return stages.get(stages.size() - 1).getEndTime();
    }

    public long getDuration(ActivityKind kind) {
        long seconds = 0;
        for (SleepStage stage : stages) {
            if (stage.getKind() == kind) {
                seconds += stage.getDuration();
            }
        }
        return seconds;
    }

    /** The time asleep, without the awake stretches. */
    public long getTotalSleepDuration() {
        return (getEndTime() - getStartTime()) / 1000L - getDuration(ActivityKind.AWAKE_SLEEP);
    }

    public boolean getNap() {
        return getEndTime() - getStartTime() < NAP_LIMIT_MS;
    }
}
