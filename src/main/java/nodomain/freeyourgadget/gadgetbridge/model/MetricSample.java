package nodomain.freeyourgadget.gadgetbridge.model;

/** A generic metric a device reported at a time in epoch milliseconds, as a score. */
public interface MetricSample extends TimeSample {
    /** The metrics kept in the generic metric table; the code is what the table stores. */
    enum Metric {
        DAILY_TOTAL_ASCENT(1),
        DAILY_TOTAL_DESCENT(2),
        GARMIN_DIVE_READINESS(3),
        GENERIC_TRAINING_LOAD_ACUTE(4),
        GENERIC_TRAINING_LOAD_CHRONIC(5),
        GARMIN_TRAINING_READINESS(6),
        PAI(7);

        private final int code;

        Metric(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    int getMetric();

    double getMetricScore();

    /** The score as the float value that the load charts draw. */
    default float getValue() {
        return (float) getMetricScore();
    }
}
