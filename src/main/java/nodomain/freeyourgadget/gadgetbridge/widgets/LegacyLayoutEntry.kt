package nodomain.freeyourgadget.gadgetbridge.widgets

/**
 * One entry of a legacy widget layout: the widget [id], its [type] and the
 * number of columns it spans.
 */
data class LegacyLayoutEntry(
    val id: String,
    val type: String,
    val cols: Int,
)
