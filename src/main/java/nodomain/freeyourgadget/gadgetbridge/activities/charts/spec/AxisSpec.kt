/*
 * Describes a chart axis: value format, optional fixed bounds and unit, label and grid visibility,
 * and an optional custom label function.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.charts.spec

internal data class AxisSpec(
    val format: ChartValueFormat = ChartValueFormat.DECIMAL,
    val minimum: Double? = null,
    val maximum: Double? = null,
    val unit: String? = null,
    val showLabels: Boolean = true,
    val showGrid: Boolean = true,
    val labeler: ((Double) -> String)? = null,
)
