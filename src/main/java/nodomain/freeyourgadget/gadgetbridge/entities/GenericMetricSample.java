/*
 * Holds one value of a generic metric and exposes its int code and double score through the
 * MetricSample interface, so callers can read it without depending on this class.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import nodomain.freeyourgadget.gadgetbridge.model.MetricSample;

/** One value of a generic metric ({@link MetricSample.Metric} code) at one time. */
public class GenericMetricSample extends AbstractTimeSample implements MetricSample {
    public int metric;
    public double metricScore;

    public GenericMetricSample() {
    }

    @Override
    public int getMetric() {
        return metric;
    }

    public void setMetric(int metric) {
        this.metric = metric;
    }

    @Override
    public double getMetricScore() {
        return metricScore;
    }

    public void setMetricScore(double metricScore) {
        this.metricScore = metricScore;
    }
}
