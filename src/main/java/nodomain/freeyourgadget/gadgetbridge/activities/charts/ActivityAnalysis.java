/*
 * Groups samples by activity kind and sums each kind's steps, distance and time into one
 * ActivityAmount. calculateActivityAmounts is the only code that fills the totals, and it writes
 * their private fields directly from the enclosing class. ActivityAmounts wraps the resulting
 * list.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.charts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind;
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample;

/** Sums activity samples per activity kind. */
public class ActivityAnalysis {
    /** The steps and distance of one activity kind. */
    public static class ActivityAmount {
        private final ActivityKind activityKind;
        /**
         * The totals start at zero and only grow as calculateActivityAmounts adds to them.
         */
        private long totalSteps;
        private long totalDistance;
        private long totalSeconds;

        public ActivityAmount(ActivityKind activityKind) {
            this.activityKind = activityKind;
        }

        public ActivityKind getActivityKind() {
            return activityKind;
        }

        public long getTotalSteps() {
            return totalSteps;
        }

        /** In centimetres. */
        public long getTotalDistance() {
            return totalDistance;
        }

        public long getTotalSeconds() {
            return totalSeconds;
        }
    }

    public static class ActivityAmounts {
        /**
         * The list is stored as given, and getAmounts returns this same list rather than a copy.
         */
        private final List<ActivityAmount> amounts;

        public ActivityAmounts(List<ActivityAmount> amounts) {
            this.amounts = amounts;
        }

        public List<ActivityAmount> getAmounts() {
            return amounts;
        }
    }

    /** One amount per kind in first-seen order; a sample counts as one minute. */
    public ActivityAmounts calculateActivityAmounts(List<? extends ActivitySample> samples) {
        // A LinkedHashMap keeps the kinds in insertion order, which gives the result its
        // first-seen order.
        Map<ActivityKind, ActivityAmount> byKind = new LinkedHashMap<>();
        for (ActivitySample sample : samples) {
            ActivityAmount amount = byKind.get(sample.getKind());
            if (amount == null) {
                amount = new ActivityAmount(sample.getKind());
                byKind.put(sample.getKind(), amount);
            }
            // Non-positive steps or distance are skipped, but the minute still counts. For
            // example, samples of one kind with 50, -1 and 30 steps give 80 steps and 180 seconds.
            if (sample.getSteps() > 0) {
                amount.totalSteps += sample.getSteps();
            }
            if (sample.getDistanceCm() > 0) {
                amount.totalDistance += sample.getDistanceCm();
            }
            amount.totalSeconds += 60;
        }
        // Empty input gives an empty list, and the list is a fresh copy of the map's values.
        return new ActivityAmounts(new ArrayList<>(byKind.values()));
    }
}
