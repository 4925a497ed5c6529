/*
 * Builds a respiratory-rate widget tile. loadData gathers one day's samples from every device in
 * the strategy and reduces them to a Data summary, plus a history line when the editor asks for
 * one. model turns that summary into a TileModel whose layout depends on the editor's size flags.
 * previewData returns fixed Data of the same shape, so model must handle either source. A 0 in any
 * integer Data field means no value, and model checks for it before showing a figure.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.PointF

import androidx.core.graphics.ColorUtils

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.widgets.Band
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.TimedValue
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetHistory
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object RespiratoryRateWidget : MetricWidget() {
    private val LOG: Logger = LoggerFactory.getLogger(RespiratoryRateWidget::class.java)

    override val id = "respiratoryrate"
    override val label = R.string.respiratoryrate
    override val icon = R.drawable.ic_pulmonology
    override val chartTab = "respiratoryrate"

    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsRespiratoryRate(device)

    /**
     * One raw reading. millis is divided by 1000 before bucketing, and asleep decides which
     * average the reading feeds.
     */
    data class RateSample(
        val millis: Long,
        val rate: Float,
        val asleep: Boolean,
    )

    /**
     * Summary handed from loadData to model. The integer fields are rounded rates, and 0 means no
     * data. line is null unless the editor needs history.
     */
    private data class Data(
        val current: Int,
        val awakeAvg: Int,
        val sleepAvg: Int,
        val lowest: Int,
        val highest: Int,
        val line: FloatArray?,
    )

    override suspend fun loadData(strategy: WidgetQuery, editor: WidgetConfig): Any {
        val allSamples = mutableListOf<RateSample>()
        // A single try wraps every device, so an exception from any device ends the loop and is
        // logged, while samples already collected are kept.
        try {
            for (device in strategy.devices as List<GBDevice>) {
                strategy.db { db ->
                    val provider = device.deviceCoordinator.getRespiratoryRateSampleProvider(device, db.daoSession)
                    // dayStart is in seconds, so the query window runs from its value in
                    // milliseconds to one T.DAY later.
                    val from = strategy.dayStart * 1000L
                    provider.getAllSamples(from, from + T.DAY).mapTo(allSamples) { sample ->
                        RateSample(sample.timestamp, sample.respiratoryRate, sample.isSleeping)
                    }
                }
            }
        } catch (e: Exception) {
            LOG.error("Could not get respiratory rate samples", e)
        }
        // The line is built before the empty check, so a tile that needs history still gets
        // T.BUCKETS averages over 900-second buckets from dayStart, even with no samples.
        val line = if (editor.needsHistory) {
            WidgetHistory.bucketAverages(
                bucketCount = T.BUCKETS,
                startEpochSeconds = strategy.dayStart,
                slotSeconds = T.BUCKET_SECONDS,
                history = allSamples.map { TimedValue(it.millis / 1000, it.rate) },
            )
        } else null
        if (allSamples.isEmpty()) {
            return Data(0, 0, 0, 0, 0, line)
        }
        val sleep = allSamples.filter { it.asleep }
        val awake = allSamples.filter { !it.asleep }
        // The reading with the latest timestamp is the current value. The non-null assertion holds
        // because the list is known to be non-empty here.
        val current = allSamples.maxByOrNull { it.millis }!!.rate.roundToInt()
        // An average falls back to 0 when no sample has that sleep state. For example, a day with
        // only awake readings gives sleepAvg 0.
        val awakeAvg = awake.takeIf { it.isNotEmpty() }?.map { it.rate }?.average()?.roundToInt() ?: 0
        val sleepAvg = sleep.takeIf { it.isNotEmpty() }?.map { it.rate }?.average()?.roundToInt() ?: 0
        val low = allSamples.minOf { it.rate }.roundToInt()
        val high = allSamples.maxOf { it.rate }.roundToInt()
        return Data(current, awakeAvg, sleepAvg, low, high, line)
    }

    override fun model(context: Context, editor: WidgetConfig, value: Any?): TileModel {
        val data = value as Data
        val l = data.lowest
        val h = data.highest
        val c = context.getColor(R.color.respiratory_rate_color)
        // Three equally weighted zones share one color, so the gauge has a single tone split
        // evenly.
        val colors = intArrayOf(c, c, c)
        val weights = floatArrayOf(0.33333334f, 0.33333334f, 0.33333334f)
        val chartLine = data.line?.let { history ->
            // A single missing bucket between two known values is dropped so the line stays continuous
            val candidates = history.mapIndexed { i, value ->
                val previous = history.getOrNull(i - 1)
                val next = history.getOrNull(i + 1)
                // Gaps at the first or last bucket, or runs of two or more missing buckets, keep
                // their NaN value as points.
                val missing = value.isNaN()
                val surrounded = previous != null && !previous.isNaN() && next != null && !next.isNaN()
                if (missing && surrounded) null else PointF(i.toFloat(), value)
            }
            // The vertical range always covers at least 6 to 20 and widens by 1 past extreme
            // readings. Lowest 5 and highest 24 give 4 to 25, while lowest 11 and highest 18 stay
            // at 6 to 20. A lowest of 0 means no samples and keeps 6.
            val rangeLo = if (l > 0) min(6f, l - 1f) else 6f
            val rangeHi = max(20f, h + 1f)
            MiniChart.Line(
                points = candidates.filterNotNull(),
                xMax = T.BUCKETS.toFloat(),
                yMin = rangeLo,
                yMax = rangeHi,
                color = c,
                bands = listOf(
                    Band(12f, 16f, ColorUtils.setAlphaComponent(c, 0x1A)),
                ),
            )
        }
        // A non-positive current rate shows the empty tile with the same zones, and chartLine is
        // not used on this path.
        if (data.current <= 0) {
            return emptyModel(context, GaugeSpec.Zones(colors, weights))
        }
        val summary = context.getString(R.string.bpm).let { "${data.current} $it" }
        // Status text exists only when a sleep average was found.
        val status = data.sleepAvg.takeIf { avg -> (avg > 0) }
            ?.let { context.getString(R.string.widget_status_sleep_avg, it) }
        // Gauge fill is the rate divided by 30 and clamped. A rate of 16 gives about 0.53, and
        // anything above 30 fills completely.
        val progress = (data.current / 30f).coerceIn(0f, 1f)
        // The spoken description always names the tile and the current rate. It then adds the
        // sleep average and the range only when each is positive, joined by commas.
        val contentDescription = listOfNotNull(
            context.getString(R.string.widget_respiratory_description, editor.title(context, label), data.current),
            data.takeIf { data -> (data.sleepAvg > 0) }
                ?.let { context.getString(R.string.widget_respiratory_description_sleep, it.sleepAvg) },
            data.takeIf { data -> (data.lowest > 0) }
                ?.let { context.getString(R.string.widget_respiratory_description_range, it.lowest, it.highest) },
        ).joinToString(", ")
        val base = TileModel(
            value = summary,
            gauge = GaugeSpec.Zones(colors, weights, progress, c),
            contentDescription = contentDescription,
        )
        // Large style is checked first, so a large tile that is also tall or wide gets stats
        // instead of a chip status. All other tiles fall through to a sparkline with a plain text
        // status.
        return when {
            editor.isLargeStyle -> {
                base.copy(
                    largeChart = chartLine,
                    axis = if (chartLine != null) TileAxis.HOURS else emptyList(),
                    stats = listOf(
                        Stat(
                            data.awakeAvg.takeIf { it > 0 }?.toString() ?: context.getString(R.string.stats_empty_value),
                            context.getString(R.string.widget_stat_awake_avg),
                        ),
                        Stat(
                            data.sleepAvg.takeIf { it > 0 }?.toString() ?: context.getString(R.string.stats_empty_value),
                            context.getString(R.string.widget_stat_sleep_avg),
                        ),
                        Stat(
                            "$l–$h",
                            context.getString(R.string.widget_stat_range),
                        ),
                    ),
                )
            }
            editor.isTall || editor.isWide -> {
                base.copy(
                    status = status?.let { StatusLine.Chip(c, it) },
                    largeChart = chartLine,
                    axis = if (chartLine != null) TileAxis.HOURS else emptyList(),
                )
            }
            else -> {
                base.copy(
                    status = status?.let { StatusLine.Text(it) },
                    chart = chartLine,
                )
            }
        }
    }

    override fun previewData(): Any {
        val lineValues = floatArrayOf(13f, 12.5f, 12f, 12f, 12.5f, 13f, 13.5f, 15f, 16f, 15.5f, 16f, 15.5f, 17f, 16f, 15.5f, 16f)
        // Each of the 16 base values covers four consecutive buckets through i / 4, with a sine
        // term adding up to 0.6 of variation. Buckets 64 to 95 have no base value and become NaN.
        val line = FloatArray (96) { i ->
            val base = lineValues.getOrNull(i / 4)
            if (base == null) Float.NaN else {
                base + sin(i * 1.7f) * 0.6f
            }
        }
        // These summary figures are fixed and are not derived from the line above.
        return Data(16, 16, 13, 11, 18, line)
    }

    private object T {
        /**
         * Milliseconds in a day, added to the millisecond start of the query window.
         */
        const val DAY: Long = 24 * 60 * 60 * 1000L

        /**
         * 96 buckets of BUCKET_SECONDS cover 86,400 seconds, exactly one day. The same count sets
         * the chart's x extent.
         */
        const val BUCKETS = 96

        const val BUCKET_SECONDS = 15 * 60L
    }
}
