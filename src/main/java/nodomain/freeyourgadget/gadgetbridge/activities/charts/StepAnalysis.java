package nodomain.freeyourgadget.gadgetbridge.activities.charts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample;

/** Finds the stretches of a day in which the user was walking. */
public class StepAnalysis {
    /** A minute with fewer steps than this is not walking. */
    static final int MIN_STEPS_PER_MINUTE = 10;
    /** A pause longer than this ends a session. */
    static final int MAX_PAUSE_SECONDS = 5 * 60;

    /** A walking stretch, or a summary of several. */
    public static class StepSession {
        private final Date startTime;
        private final Date endTime;
        private final int steps;

        public StepSession(Date startTime, Date endTime, int steps) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.steps = steps;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public int getSteps() {
            return steps;
        }
    }

    /**
     * Consecutive walking minutes make a session; a pause of more than five minutes ends it. The
     * given sessions are kept in front of the new ones.
     */
    public List<StepSession> calculateStepSessions(List<? extends ActivitySample> samples, List<StepSession> previous) {
        List<StepSession> sessions = new ArrayList<>(previous);
        int start = -1;
        int last = -1;
        int steps = 0;
        for (ActivitySample sample : samples) {
            if (sample.getSteps() < MIN_STEPS_PER_MINUTE) {
                continue;
            }
            if (start >= 0 && sample.getTimestamp() - last > MAX_PAUSE_SECONDS) {
                sessions.add(new StepSession(new Date(start * 1000L), new Date((last + 60) * 1000L), steps));
                start = -1;
            }
            if (start < 0) {
                start = sample.getTimestamp();
                steps = 0;
            }
            last = sample.getTimestamp();
            steps += sample.getSteps();
        }
        if (start >= 0) {
            sessions.add(new StepSession(new Date(start * 1000L), new Date((last + 60) * 1000L), steps));
        }
        return sessions;
    }

    /**
     * One session standing for all of them: it starts where the first begins and lasts as long as
     * all of them together, with their steps added up.
     */
    public StepSession calculateSummary(List<StepSession> sessions) {
        if (sessions.isEmpty()) {
            return new StepSession(new Date(0), new Date(0), 0);
        }
        long duration = 0;
        int steps = 0;
        for (StepSession session : sessions) {
            duration += session.getEndTime().getTime() - session.getStartTime().getTime();
            steps += session.getSteps();
        }
        long start = sessions.get(0).getStartTime().getTime();
        return new StepSession(new Date(start), new Date(start + duration), steps);
    }
}
