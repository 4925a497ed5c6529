/*
 * The summed workout metrics of one statistics window; PeriodStats holds one beside the window's
 * bars and compares it through equals and hashCode.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

class MetricTotals
