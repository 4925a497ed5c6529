package nodomain.freeyourgadget.gadgetbridge.widgets

/**
 * A tile rendered as a whole: its value and gauge, optional series ([chart] or the
 * full-size [largeChart]), optional [status], and an a11y [contentDescription].
 */
data class TileModel(
    val value: CharSequence,
    val gauge: GaugeSpec,
    /** Status line under the value, or none. */
    val status: StatusLine? = null,
    /** Compact series chart, or none. */
    val chart: MiniChart? = null,
    val contentDescription: String? = null,
    /** Full-size chart filling the tile body, or none. */
    val largeChart: MiniChart? = null,
    /** Axis labels under the chart; empty when there are none. */
    val axis: List<CharSequence> = emptyList(),
    /** Legend labels of the chart's series. */
    val legend: List<LegendRow> = emptyList(),
    /** Optional trailing text; null when absent. */
    val trailing: CharSequence? = null,
    /** The unit shown after the big [value]; null when there is none. */
    val valueSuffix: CharSequence? = null,
    /** The tile's compact stats. */
    val miniStats: List<Stat> = emptyList(),
    /** The tile's stat rows. */
    val stats: List<Stat> = emptyList(),
    // Whether the gauge sits beside the legend.
    val gaugeBesideLegend: Boolean = false,
    val valueDimmed: Boolean = false,
    val valueNote: CharSequence? = null,
    // Caption notes stacked under the value.
    val notes: List<CharSequence> = emptyList(),
)
