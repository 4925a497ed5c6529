/*
 * A point of a chart series: x along the time or category axis, y its value.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.charts.spec

data class ChartPoint(@JvmField val x: Double, @JvmField val y: Double)
