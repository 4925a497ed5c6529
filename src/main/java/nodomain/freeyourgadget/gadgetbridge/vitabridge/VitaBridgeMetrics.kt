/*
 * Metric helpers: the millisecond window of a metric detail range, monotone smoothing of chart
 * points, and spannable text for a value with its unit and for a workout heart-rate summary.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import java.time.LocalDate
import java.time.ZoneId
import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.ChartPoint
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeMetrics {
    /**
     * Inclusive ms range for a detail window of days ending with `date`, from local
     * midnight of the first day up to the end of `date`.
     */
    fun window(date: LocalDate, zone: ZoneId, range: MetricDetailRange): LongRange {
        // Day counts are fixed, so a YEAR window is always 365 days, even when it crosses a leap day.
        val days = when (range) {
            MetricDetailRange.WEEK -> 7L
            MetricDetailRange.MONTH -> 30L
            MetricDetailRange.YEAR -> 365L
        }
        // Start is local midnight of date minus days - 1. A WEEK ending on day D therefore starts at
        // midnight of D - 6 and covers seven calendar days including D.
        val start = date.minusDays(days - 1).atStartOfDay(zone).toInstant().toEpochMilli()
        // End is the next local midnight, so the window's length follows the zone's actual day lengths
        // across daylight-saving changes.
        val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // until excludes end, which makes the last value end - 1, the final millisecond of date.
        return start until end
    }

    /**
     * Appends a monotone cubic Hermite curve through points to out, so the run keeps the rise and fall
     * of the input without new peaks. The output has (points.size - 1) * samplesPerSpan + 1 points
     * when every dx is positive; 4 points at 4 samples per span give 3 * 4 + 1 = 13. Points are
     * appended and never cleared, so out may already hold earlier runs.
     */
    fun appendSmoothedRun(
        points: List<ChartPoint>,
        samplesPerSpan: Int,
        out: ArrayList<ChartPoint>,
    ) {
        val n = points.size
        // With fewer than three points there is no interior tangent to shape, so the input is copied
        // as is; an empty list adds nothing.
        if (n < 3) { out.addAll(points); return }
        val span = n - 1
        val h = DoubleArray(span)
        val delta = DoubleArray(span)
        for (i in 0 until span) {
            val dx = points[i + 1].x - points[i].x
            // A zero or negative step would divide by zero or flip signs, so such spans use a width of
            // 1.0. They are emitted unsmoothed later anyway.
            h[i] = if (dx > 0.0) dx else 1.0
            delta[i] = (points[i + 1].y - points[i].y) / h[i]
        }
        val m = DoubleArray(n)
        // Each endpoint tangent takes the slope of its single adjacent segment.
        m[0] = delta[0]
        m[n - 1] = delta[n - 2]
        for (i in 1 until span) {
            // Where the slope changes sign or one segment is flat, the point is a local extremum. A
            // zero tangent keeps the curve from passing beyond it.
            if (delta[i - 1] * delta[i] <= 0.0) { m[i] = 0.0; continue }
            val w1 = 2.0 * h[i] + h[i - 1]
            val w2 = h[i] + 2.0 * h[i - 1]
            // This is a weighted harmonic mean of the two neighbouring slopes, which stays between
            // them and leans toward the smaller one. With widths of 1 and slopes 1 and 3, w1 = w2 = 3
            // and m = 6 / (3 + 1) = 1.5.
            m[i] = (w1 + w2) / (w1 / delta[i - 1] + w2 / delta[i])
        }
        for (i in 0 until span) {
            // A flat segment needs both end tangents at zero so it stays flat. This also overwrites
            // the tangent the next segment will read.
            if (delta[i] == 0.0) { m[i] = 0.0; m[i + 1] = 0.0; continue }
            val a = m[i] / delta[i]
            val b = m[i + 1] / delta[i]
            val mag = kotlin.math.hypot(a, b)
            // Tangent ratios outside a circle of radius 3 can make the curve non-monotone, so both are
            // scaled back onto that circle. For a = b = 3, mag is about 4.24 and tau about 0.71,
            // giving ratios near 2.12. Because m[i + 1] changes here, the next iteration sees the
            // reduced value.
            if (mag > 3.0) {
                val tau = 3.0 / mag
                m[i] = tau * a * delta[i]
                m[i + 1] = tau * b * delta[i]
            }
        }
        for (i in 0 until span) {
            val p0 = points[i]; val p1 = points[i + 1]
            val dx = p1.x - p0.x
            // Spans with no forward x step contribute only their start point, with no samples in
            // between.
            if (dx <= 0.0) { out.add(p0); continue }
            // Clamp each interpolated point to the local y-span so the Hermite
            // curve can't overshoot.
            val lo = kotlin.math.min(p0.y, p1.y)
            val hi = kotlin.math.max(p0.y, p1.y)
            out.add(p0)
            // k starts at 1 because t = 0 is p0, which is already added. It stops before
            // samplesPerSpan because t = 1 is the next span's p0 or the final point. A samplesPerSpan
            // of 1 or less adds no samples.
            for (k in 1 until samplesPerSpan) {
                val t = k.toDouble() / samplesPerSpan
                val t2 = t * t; val t3 = t2 * t
                val y = y1raw(t3, t2, t, dx, p0.y, p1.y, m[i], m[i + 1]).coerceIn(lo, hi)
                out.add(ChartPoint(p0.x + t * dx, y))
            }
        }
        // Adds the final input point, which no span emits as its own start.
        out.add(points.last())
    }

    /**
     * Evaluates the cubic Hermite form on one span from the powers of t passed in. Tangents are slopes
     * per x unit, so they are multiplied by dx. At t = 0.5 the four weights are 0.5, 0.125, 0.5 and
     * -0.125, which gives the mean of y0 and y1 plus dx * (m0 - m1) / 8.
     */
    private fun y1raw(
        t3: Double, t2: Double, t: Double, dx: Double, y0: Double, y1: Double, m0: Double, m1: Double,
    ): Double =
        (2.0 * t3 - 3.0 * t2 + 1.0) * y0 + (t3 - 2.0 * t2 + t) * dx * m0 + (-2.0 * t3 + 3.0 * t2) * y1 + (t3 - t2) * dx * m1

    /**
     * Returns value followed directly by unit, with no separator. The unit is drawn smaller and in the
     * vb_ink3 colour so it reads as secondary to the number.
     */
    fun buildValueWithUnit(
        context: Context,
        value: String,
        unit: String,
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder(value)
        // An empty unit leaves the builder holding only value, with no spans.
        if (unit.isNotEmpty()) {
            val start = builder.length
            builder.append(unit)
            // The true argument makes 12 a density-independent size rather than raw pixels. Both spans
            // cover exactly the unit's characters.
            builder.setSpan(
                AbsoluteSizeSpan(12, true),
                start,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            builder.setSpan(
                ForegroundColorSpan(context.getColor(R.color.vb_ink3)),
                start,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return builder
    }

    /**
     * Builds a summary such as "<label> 120 · <label> 165 bpm" from whichever of avg and max are
     * non-null. If both are null, the builder is empty and has no unit.
     */
    fun formatWorkoutHeartRateSummary(
        context: Context,
        avg: Int?,
        max: Int?,
        colored: Boolean,
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        fun appendMetric(labelRes: Int, value: Int, colorRes: Int) {
            // The separator goes only between metrics, so a single metric has none.
            if (builder.isNotEmpty()) builder.append(" · ")
            val label = context.getString(labelRes)
            // The label is trimmed and then followed by one space, so resource text with stray padding
            // still leaves a single gap before the number.
            builder.append("${label.trim()} ")
            val start = builder.length
            builder.append(value.toString())
            // Only the number is coloured, and only when colored is true. Labels keep the default text
            // colour.
            if (colored) {
                builder.setSpan(
                    ForegroundColorSpan(context.getColor(colorRes)),
                    start,
                    builder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }

        avg?.let { appendMetric(R.string.vb_ui_s_8ca77201, it, R.color.vb_ink) }
        max?.let { appendMetric(R.string.vb_ui_s_32f35f37, it, R.color.vb_orange) }
        if (builder.isNotEmpty()) {
            // The unit is added once, after the last metric, and only when something was appended.
            builder.append(" bpm")
        }
        return builder
    }
}
