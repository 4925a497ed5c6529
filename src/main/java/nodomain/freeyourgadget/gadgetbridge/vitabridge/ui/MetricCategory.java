/*
 * Splits metrics into two categories, measurement and cumulative.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

public enum MetricCategory {
    MEASUREMENT,
    CUMULATIVE;

}
