/*
 * Fills the views of a dashboard tile from a TileModel and its parts: the header, the gauge arc,
 * the value text, the mini chart, the axis labels, the stats, the status line and the legends.
 * Each function looks up its views by id in a tile view, or takes a container, and overwrites
 * text, visibility, size and color, so a tile can be bound again and again. List-driven containers
 * are cleared, or trimmed and grown, to match the list on every call. Both value renderers pass
 * through shrinkUnits, and renderLegendButton reuses renderLegend with one column inside a dialog.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.view.doOnLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlin.math.roundToInt

import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.LegendRow
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.vitabridge.R

/** Runs of letters (and %) in a value, e.g. "km/h" or "bpm", rendered smaller by [shrinkUnits]. */
val UNIT_REGEX = Regex("""[\p{L}%]+(?:(?:\s+|/)[\p{L}%]+)*""")

/** Charts drawn as a single thin horizontal bar. */
internal fun isBar(chart: MiniChart?): Boolean =
    chart is MiniChart.Progress || chart is MiniChart.Composition || chart is MiniChart.ZoneBar

/** True when [labels] has exactly one entry per bar of [chart]. */
internal fun isPerBar(labels: List<*>, chart: MiniChart?): Boolean {
    // Only the three bar-style kinds have a bar count; any other chart, and null, returns false at
    // once. RangeBars counts the longest low list, or 0 when there are no series.
    val barCount = when (chart) {
        is MiniChart.Bars -> chart.values.size
        is MiniChart.StackedBars -> chart.bottom.size
        is MiniChart.RangeBars -> chart.series.maxOfOrNull { it.low.size } ?: 0
        else -> return false
    }
    // Example: a Bars chart with 24 values and 24 labels gives true, while 23 labels give false.
    return labels.size == barCount
}

/** Card header: a label that auto-shrinks under its own width, plus its icon. */
internal fun renderHeader(view: View, label: String, iconRes: Int) {
    val tileLabel = view.findViewById<TextView>(R.id.tile_label)
    // Ellipsizing is turned off so a long label is never cut with dots; the single size step below
    // is the only fitting.
    tileLabel.ellipsize = null
    tileLabel.text = label
    // The size is reset to 13sp on every bind, because a reused view may still carry the 12sp
    // chosen for an earlier, longer label.
    tileLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
    // shrink-to-fit under the label's own width; the width is only known once the view is
    // laid out, so the measurement waits for layout when needed.
    tileLabel.doOnLayout {
        // The text is measured against the content width inside the padding, using the paint at
        // 13sp. Only one step down is taken, even if 12sp still overflows.
        val available = tileLabel.width - tileLabel.paddingStart - tileLabel.paddingEnd
        if (tileLabel.paint.measureText(label) > available)
            tileLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }
    val tileIcon = view.findViewById<ImageView>(R.id.tile_icon)
    tileIcon.setImageResource(iconRes)
}

/** Gauge tile waiting for data: header only, with an empty value and an empty arc. */
internal fun renderGaugeLoading(view: View, label: String, iconRes: Int) {
    renderHeader(view, label, iconRes)
    // The arc width is capped at 104dp, converted to pixels; for example, at density 2.75 that is
    // 286px.
    view.findViewById<ArcGaugeView>(R.id.gauge_bar).setMaxGaugeWidth(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 104f, view.resources.displayMetrics).roundToInt()
    )
    view.findViewById<TextView>(R.id.gauge_value).text = ""
    // The arc is cleared with color 0 and a negative fraction, through the same setter that
    // renderArc uses for a single progress.
    view.findViewById<ArcGaugeView>(R.id.gauge_bar).setProgress(0, -1f)
}

/** Gauge tile: the value in the middle of the arc, and the arc as a single progress or as zones. */
internal fun renderArc(view: View, model: TileModel) {
    val gaugeValue = view.findViewById<TextView>(R.id.gauge_value)
    gaugeValue.text = model.value
    gaugeValue.setTextColor(if (model.valueDimmed) MaterialColors.getColor(gaugeValue, android.R.attr.textColorSecondary)
    else MaterialColors.getColor(gaugeValue, R.attr.colorOnSurface))
    // only the number before the unit decides the size: long numbers get a smaller font
    val number = gaugeValue.text.takeWhile { !it.isLetter() && it != '%' }
    // After trimming, "12345" has length 5 and gets 24sp, while "980" gets 26sp.
    gaugeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (number.trim().length >= 5) 24f else 26f)
    // shrinkUnits runs on the plain text just assigned; a model value that already has spans is
    // left as it is.
    shrinkUnits(gaugeValue)
    val gaugeBar = view.findViewById<ArcGaugeView>(R.id.gauge_bar)
    when (val gauge = model.gauge) {
        is GaugeSpec.Progress -> gaugeBar.setProgress(gauge.color, gauge.fraction)

        is GaugeSpec.Zones -> {
            val colors = gauge.colors
            val segments = gauge.segments
            gaugeBar.colors = colors
            // fraction of the arc left empty between neighbouring zones
            val gap = if (gauge.gapBetweenSegments) 0.022f else 0f
            // Zones of size zero get no section, and these indices skip them. If every segment is
            // zero, both are -1 and the arc gets no sections.
            val first = segments.indexOfFirst { it > 0f }
            val last = segments.indexOfLast { it > 0f }
            val sections = ArrayList<ArcGaugeView.Section>()
            var start = 0f
            for (index in segments.indices) {
                val size = segments[index]
                // Trace for [0.5, 0.3, 0.19] with a gap of 0.022: the sections are 0→0.489, then
                // 0.511→0.789, then 0.811→1. The last one is stretched because it ends at 0.99,
                // which is at least 0.978.
                val end = start + size
                if (size > 0f) {
                    // the last zone runs to the end of the arc when it stops within one gap of it
                    val lastEnd = if (index == last && end >= 1f - gap) 1f else end
                    // Half a gap is taken from each side of every inner boundary, so neighbours
                    // end up one full gap apart. The first zone keeps its start and the last keeps
                    // its end.
                    if (index != first) start += gap / 2f
                    // The minOf caps the last section at 1 when the segment sizes add up to more
                    // than the whole arc.
                    val sectionEnd = if (index == last) minOf(lastEnd, 1f) else end - gap / 2f
                    // Each section is given its segment's own index, so skipped empty segments do
                    // not shift the indices of the zones after them.
                    sections.add(ArcGaugeView.Section(start, sectionEnd, index, index == first, index == last))
                }
                // Resetting start to the unshifted end keeps every position a running sum of
                // segment sizes, so the half-gap shifts never pile up.
                start = end
            }
            gaugeBar.sections = sections
            // A negative marker means no marker and becomes -1f; a marker above 1 is clamped, so
            // 1.3 is drawn at 1.
            val marker = if (gauge.marker >= 0f) minOf(gauge.marker, 1f) else -1f
            gaugeBar.marker = marker
            // without an explicit color the marker takes the color of the zone it sits in
            gaugeBar.markerColor = gauge.markerColor
                ?: ArcGaugeView.zoneAt(segments, marker)?.let { colors[it] }
                ?: MaterialColors.getColor(gaugeBar.context, android.R.attr.textColorPrimary, 0)
            // One redraw is requested after sections, colors and marker are all assigned.
            gaugeBar.invalidate()
        }
    }
}

/** Axis labels under the chart; the outer labels hug the edges unless [centered]. */
internal fun renderAxis(axis: LinearLayout, labels: List<String>, visible: Boolean, centered: Boolean) {
    // A hidden axis keeps its child views, so they are reused the next time it is shown.
    if (!visible || labels.isEmpty()) {
        axis.isVisible = false
        return
    }
    axis.isVisible = true
    // Existing label views are reused: extra ones are removed from the end and missing ones are
    // inflated and attached straight into the axis.
    while (axis.childCount > labels.size) axis.removeViewAt(axis.childCount - 1)
    while (axis.childCount < labels.size)
        LayoutInflater.from(axis.context).inflate(R.layout.dashboard_widget_axis_label, axis, true)
    // This is a structural list comparison, so only a list equal to TileAxis.HOURS gets half-width
    // outer labels.
    val hours = labels == TileAxis.HOURS
    for (i in labels.indices) {
        val label = axis.getChildAt(i) as TextView
        label.text = labels[i]
        val edge = i == 0 || i == labels.size - 1
        // hour labels sit on bar boundaries, so the outer ones take half a slot
        (label.layoutParams as LinearLayout.LayoutParams).weight = if (hours && edge) 0.5f else 1f
        // A single label is always centered, whatever the value of centered.
        label.gravity = if (labels.size == 1 || centered) Gravity.CENTER_HORIZONTAL
        else when (i) {
            0 -> Gravity.START
            labels.size - 1 -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
    }
}

/** Shows [chart] at [heightDp]; bar-style charts use their own fixed height. */
internal fun renderChart(chartView: MiniChartView, chart: MiniChart?, heightDp: Float) {
    if (chart == null) {
        chartView.isVisible = false
        return
    }
    chartView.isVisible = true
    // These heights match the kinds that isBar treats as thin bars: 6dp for Progress and
    // Composition, 10dp for ZoneBar.
    val height = when (chart) {
        is MiniChart.Progress, is MiniChart.Composition -> 6f
        is MiniChart.ZoneBar -> 10f
        else -> heightDp
    }
    val heightPx = (height * chartView.resources.displayMetrics.density).roundToInt()
    // Layout is requested only when the pixel height actually changes, so a rebind at the same
    // height does not force a relayout. At density 3, for example, 6dp is 18px.
    if (chartView.layoutParams.height != heightPx) {
        chartView.layoutParams.height = heightPx
        chartView.requestLayout()
    }
    chartView.setChart(chart)
}

/** A row of key/value stats; [centered] packs them at their own width instead of sharing the row. */
internal fun renderStats(row: LinearLayout, stats: List<Stat>, centered: Boolean) {
    // The row is rebuilt from scratch on every call and is hidden when there are no stats.
    row.removeAllViews()
    row.isVisible = stats.isNotEmpty()
    val inflater = LayoutInflater.from(row.context)
    // The 12dp start margin is used only in centered mode, and it applies to the first item too.
    val marginPx = (12 * row.resources.displayMetrics.density).roundToInt()
    stats.forEach { stat ->
        val item = inflater.inflate(R.layout.dashboard_widget_stat, row, false)
        item.findViewById<TextView>(R.id.stat_value).apply {
            text = stat.value
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (centered) 14f else 16f)
        }
        item.findViewById<TextView>(R.id.stat_label).text = stat.label
        // When not centered, each stat gets width 0 and weight 1, so every stat takes an equal
        // share of the row.
        row.addView(item, if (centered)
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = marginPx }
        else LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }
}

/** Renders the always-visible key stats row into its dedicated view. */
internal fun renderStatsRow(view: View, stats: List<Stat>) {
    // The outer block follows the same empty check that renderStats applies to the inner row.
    view.findViewById<View>(R.id.tile_stats).isVisible = stats.isNotEmpty()
    renderStats(view.findViewById(R.id.tile_stats_row), stats, centered = false)
}

/** Status line under the value (plain text or a colored chip) and the optional trailing text. */
internal fun renderStatus(view: View, line: StatusLine?, trailing: CharSequence?) {
    val status = view.findViewById<View>(R.id.tile_status)
    val dot = view.findViewById<View>(R.id.tile_status_dot)
    val statusText = view.findViewById<TextView>(R.id.tile_status_text)
    val trailingView = view.findViewById<TextView>(R.id.tile_trailing)
    // The safe calls let layouts without a tile_trailing view skip the trailing text.
    trailingView?.text = trailing
    trailingView?.isVisible = trailing != null
    when (line) {
        // Without a status line, the status block stays visible only to hold the trailing text.
        null -> status.isVisible = trailing != null

        is StatusLine.Text -> {
            status.isVisible = true
            dot.isVisible = false
            statusText.text = line.text
            statusText.setTextColor(MaterialColors.getColor(statusText, android.R.attr.textColorSecondary))
        }

        is StatusLine.Chip -> {
            status.isVisible = true
            dot.isVisible = true
            dot.backgroundTintList = ColorStateList.valueOf(line.color)
            statusText.text = line.text
            statusText.setTextColor(MaterialColors.getColor(statusText, R.attr.colorOnSurface))
        }
    }
    // The dot and text are cleared on the null path, so a chip from an earlier bind does not
    // remain.
    if (line == null) {
        dot.isVisible = false
        statusText.text = null
    }
}

/** Legend rows in [columns] columns, left to right; invisible cells pad a ragged last row. */
internal fun renderLegend(container: LinearLayout, rows: List<LegendRow>, columns: Int = 2) {
    // Every call rebuilds the legend, so the children of earlier calls never mix with new ones.
    container.removeAllViews()
    if (rows.isEmpty()) {
        container.isVisible = false
        return
    }
    container.isVisible = true
    val inflater = LayoutInflater.from(container.context)
    val columnGapPx = (12 * container.resources.displayMetrics.density).roundToInt()
    // Example: five rows in two columns are chunked as 2, 2 and 1. The last row is padded with one
    // invisible cell, which still takes its share of space, so its columns line up with the rows
    // above.
    rows.chunked(columns).forEach { rowItems ->
        val row = LinearLayout(container.context).apply { orientation = LinearLayout.HORIZONTAL }
        container.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        repeat(columns) { column ->
            val legendRow =
                inflater.inflate(R.layout.dashboard_widget_legend_row, row, false)
            row.addView(legendRow, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                // The column gap is added before every column except the first.
                marginStart = if (column > 0) columnGapPx else 0
            })
            val item = rowItems.getOrNull(column)
            if (item == null) {
                legendRow.isInvisible = true
            } else {
                val legendDot = legendRow.findViewById<View>(R.id.legend_dot)
                // Round items keep the dot's background and size from the inflated layout; each
                // row is freshly inflated, so nothing carries over from an earlier bind.
                if (item.square) { // square items use the swatch drawable at 8dp
                    legendDot.setBackgroundResource(R.drawable.dashboard_legend_swatch)
                    val dotSize = (8 * container.resources.displayMetrics.density).roundToInt()
                    legendDot.layoutParams.width = dotSize
                    legendDot.layoutParams.height = dotSize
                }
                legendDot.backgroundTintList = ColorStateList.valueOf(item.color)
                legendRow.findViewById<TextView>(R.id.legend_name).text = item.name
                legendRow.findViewById<TextView>(R.id.legend_value).text = item.value
            }
        }
    }
}

/** The card's info button: hidden without legend rows, otherwise it shows them in a dialog. */
internal fun renderLegendButton(view: View, title: String, rows: List<LegendRow>) {
    // The corner button is preferred, and tile_info is used when the layout has no corner button.
    val button: View = view.findViewById<View>(R.id.tile_info_corner)
        ?: view.findViewById<View>(R.id.tile_info)
    if (rows.isEmpty()) {
        button.isVisible = false
        // The listener is removed as well as hidden, so the button does not keep an earlier bind's
        // rows.
        button.setOnClickListener(null)
        return
    }
    button.isVisible = true
    // On every click, the dialog content is rebuilt from the rows captured at bind time and laid
    // out in a single column.
    button.setOnClickListener { v ->
        val content = LinearLayout(v.context).apply { orientation = LinearLayout.VERTICAL }
        renderLegend(content, rows, 1)
        MaterialAlertDialogBuilder(v.context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

/** Renders the tile's value with its units shrunk, followed by the optional small note. */
internal fun renderValue(view: View, model: TileModel) {
    val valueView = view.findViewById<TextView>(R.id.tile_value)
    valueView.isVisible = true
    valueView.text = model.value
    valueView.setTextColor(if (model.valueDimmed) MaterialColors.getColor(valueView, android.R.attr.textColorSecondary)
    else MaterialColors.getColor(valueView, R.attr.colorOnSurface))
    shrinkUnits(valueView)
    // The note is appended only after shrinkUnits has run, so unit-like words in the note are not
    // matched and halved.
    if (model.valueNote != null) {
        val note = model.valueNote
        valueView.text = SpannableStringBuilder(valueView.text)
            .append(' ')
            .also { builder ->
                val start = builder.length
                // The start is taken after the space, so the space keeps the value's size and only
                // the note gets the 12dp sans-serif, variant-colored style.
                builder.append(note)
                builder.setSpan(
                    AbsoluteSizeSpan(12, true), start, builder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    TypefaceSpan("sans-serif"), start, builder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    ForegroundColorSpan(MaterialColors.getColor(valueView, R.attr.colorOnSurfaceVariant)),
                    start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
    }
    // The placeholder is optional in the layout; when present, it is hidden once a value is shown.
    view.findViewById<View>(R.id.tile_placeholder)?.isVisible = false
}

/** Renders the unit parts of a plain numeric value at half size in the variant color. */
internal fun shrinkUnits(textView: TextView) {
    val text = textView.text
    // Text that already has spans is skipped, which also keeps a second call from halving the
    // units again. Text without digits, such as a dash or a word, keeps its full size.
    if (text is Spanned || text.none { it.isDigit() }) return
    val spannable = SpannableString.valueOf(text)
    val unitColor = MaterialColors.getColor(textView, R.attr.colorOnSurfaceVariant)
    // Example: in "5.2 km/h" the match "km/h" covers indices 4 to 7, and since span ends are
    // exclusive the span ends at 8. In "85%" only the % is shrunk.
    for (match in UNIT_REGEX.findAll(text)) {
        spannable.setSpan(
            RelativeSizeSpan(0.5f), match.range.first, match.range.last + 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(unitColor), match.range.first, match.range.last + 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    textView.text = spannable
}

/**
 * A compact inline swatch legend: a rounded color swatch + label per item.
 * Layout lives in dashboard_widget_swatch_item.xml; we just fill it.
 */
internal fun renderFlowLegend(flow: ViewGroup, items: List<Pair<Number, CharSequence>>, lineSpacingDp: Float = 0f) {
    flow.removeAllViews()
    flow.isVisible = items.isNotEmpty()
    val inflater = LayoutInflater.from(flow.context)
    val density = flow.resources.displayMetrics.density
    val outline = MaterialColors.getColor(flow, R.attr.colorOutline)
    // Any Number is accepted as a color and converted with toInt before use.
    for ((color, label) in items) {
        val itemView = inflater.inflate(R.layout.dashboard_widget_swatch_item, flow, false)
        itemView.findViewById<View>(R.id.swatch).background =
            GradientDrawable().apply {
                setColor(color.toInt())
                cornerRadius = 2f * density
                // outline near-black swatches so they stay visible against the tile
                if (ColorUtils.calculateLuminance(color.toInt()) < 0.019)
                    setStroke(density.roundToInt().coerceAtLeast(1), outline)
            }
        itemView.findViewById<TextView>(R.id.swatch_label).text = label
        // horizontal room around each item; lineSpacingDp is split above and below it
        (itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            // Example: with lineSpacingDp at 8 and density 2, each item gets 8px above and below
            // it and 12px on each side. Layout params that are not margin params are left
            // untouched.
            val v = (lineSpacingDp / 2f * density).roundToInt()
            val h = (6f * density).roundToInt()
            setMargins(h, v, h, v)
        }
        flow.addView(itemView)
    }
}
