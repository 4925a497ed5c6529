package nodomain.freeyourgadget.gadgetbridge.devices;

import java.util.ArrayList;
import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind;
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample;
import nodomain.freeyourgadget.gadgetbridge.model.SleepSession;
import nodomain.freeyourgadget.gadgetbridge.model.SleepStage;

/**
 * Finds the sleep sessions in a device's activity samples: consecutive samples of a sleep kind
 * make one session, a gap of more than an hour without sleep samples ends it. Times in epoch
 * seconds.
 */
public class SleepSessionProvider {
    private static final int MAX_GAP_SECONDS = 60 * 60;

    private final SampleProvider<? extends ActivitySample> sampleProvider;

    public SleepSessionProvider(SampleProvider<? extends ActivitySample> sampleProvider) {
        this.sampleProvider = sampleProvider;
    }

    /** The sessions that overlap the time span. */
    public List<SleepSession> getSleepSessions(int timestampFrom, int timestampTo) {
        List<SleepSession> sessions = new ArrayList<>();
        List<SleepStage> stages = new ArrayList<>();
        ActivitySample stageStart = null;
        ActivitySample previous = null;
        // A session may begin before the span, so samples are read from a day earlier.
        for (ActivitySample sample : sampleProvider.getAllActivitySamples(timestampFrom - 86400, timestampTo)) {
            boolean asleep = ActivityKind.isSleep(sample.getKind());
            boolean gap = previous != null && sample.getTimestamp() - previous.getTimestamp() > MAX_GAP_SECONDS;
            if (stageStart != null && (!asleep || gap || sample.getKind() != stageStart.getKind())) {
                stages.add(new SleepStage(stageStart.getKind(), stageStart.getTimestamp() * 1000L,
                        (gap || !asleep ? previous.getTimestamp() + 60 : sample.getTimestamp()) * 1000L));
                stageStart = null;
                if (!asleep || gap) {
                    sessions.add(new SleepSession(stages));
                    stages = new ArrayList<>();
                }
            }
            if (asleep && stageStart == null) {
                stageStart = sample;
            }
            previous = sample;
        }
        if (stageStart != null) {
            stages.add(new SleepStage(stageStart.getKind(), stageStart.getTimestamp() * 1000L, (previous.getTimestamp() + 60) * 1000L));
        }
        if (!stages.isEmpty()) {
            sessions.add(new SleepSession(stages));
        }
        List<SleepSession> overlapping = new ArrayList<>();
        for (SleepSession session : sessions) {
            if (session.getEndTime() > timestampFrom * 1000L && session.getStartTime() <= timestampTo * 1000L) {
                overlapping.add(session);
            }
        }
        return overlapping;
    }

    /** The sessions that end within the time span. */
    public List<SleepSession> getSleepSessionsEndingIn(int timestampFrom, int timestampTo) {
        List<SleepSession> ending = new ArrayList<>();
        for (SleepSession session : getSleepSessions(timestampFrom, timestampTo)) {
            if (session.getEndTime() >= timestampFrom * 1000L && session.getEndTime() <= timestampTo * 1000L) {
                ending.add(session);
            }
        }
        return ending;
    }
}
