/*
 * Builds a dashboard tile for training load. loadData collects acute and chronic load samples for
 * the last 28 days from every device in the strategy's cache response. It reduces them to daily
 * values and a status, and stores the result in Data. model turns that Data into a TileModel with
 * a three-zone gauge, a status chip and description text, and, depending on tile size, a chart
 * with an optimal band, stats or a sparkline. A status reported by a device takes precedence over
 * one computed from the acute/chronic ratio.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.Color
import android.graphics.PointF

import androidx.core.graphics.ColorUtils
import com.google.android.material.color.MaterialColors

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.time.LocalDate

import kotlin.math.roundToInt

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.GaugeDrawer
import nodomain.freeyourgadget.gadgetbridge.devices.GenericMetricSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.MetricSample.Metric
import nodomain.freeyourgadget.gadgetbridge.model.TrainingLoadStatus
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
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

import nodomain.freeyourgadget.gadgetbridge.widgets.Band
import org.slf4j.LoggerFactory

object TrainingLoadWidget : MetricWidget() {
    override val id = "trainingload"
    override val label = R.string.pref_header_training_load
    override val icon = R.drawable.ic_widget_training_load
    override val chartTab: String get() = "load"

    /**
     * Only devices whose coordinator reports training-load support get this widget.
     */
    override fun isSupportedBy(device: GBDevice): Boolean =
        device.deviceCoordinator.supportsTrainingLoad(device)

    override suspend fun loadData(
        strategy: WidgetQuery,
        editor: WidgetConfig
    ): Any? {
        // 28 days counting the current one, so the window starts 27 days back; both bounds are
        // scaled by 1000 because the sample queries take milliseconds.
        val days = 28
        val from = strategy.dayStartMinusDays(days - 1) * 1000
        val to = (strategy.query as DashboardQuery).timeTo * 1000
        val acuteSamples = mutableListOf<TimedValue>()
        val chronicSamples = mutableListOf<TimedValue>()
        var latestReport: TrainingLoadStatus? = null
        try {
            // All database reads happen inside this block, which hands over a LockHandler whose
            // session is used for every query.
            WidgetQuery.db { dbHandler ->
                for (device in strategy.devices as List<GBDevice>) {
                    acuteSamples += samples(dbHandler, device, Metric.GENERIC_TRAINING_LOAD_ACUTE, from, to)
                    if (device.deviceCoordinator.supportsTrainingLoadChronic(device)) {
                        chronicSamples += samples(dbHandler, device, Metric.GENERIC_TRAINING_LOAD_CHRONIC, from, to)
                    }
                    // The first device that returns a non-null report wins; later devices are not
                    // asked once one has answered.
                    if (latestReport == null) {
                        dbHandler.ensureNotClosed()
                        latestReport = device.deviceCoordinator.getTrainingLoadStatus(device, dbHandler.session, to)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception stops the device loop but keeps whatever samples were already gathered,
            // so the tile still renders from partial data.
            LOG.error("Could not get training load samples", e)
        }
        val daily = WidgetHistory.dailyLatest(acuteSamples, strategy.day, days, WidgetQuery.zone)
        val dailyChronic = WidgetHistory.dailyLatest(chronicSamples, strategy.day, days, WidgetQuery.zone)
        // The last daily entry is read as the current value; a NaN day (no sample) becomes 0.
        val acute = daily.last().takeIf { !it.isNaN() }?.roundToInt() ?: 0
        val chronic = dailyChronic.last().takeIf { !it.isNaN() }?.roundToInt() ?: 0
        // With no acute load the status is null even if a device reported one, but reported is
        // still passed on so the gauge can show it.
        val status = if (acute > 0) {
            latestReport ?: statusFor(acute, chronic)
        } else {
            null
        }
        return Data(
            acute = acute,
            chronic = chronic,
            status = status,
            reported = latestReport,
            acuteDays = daily.takeIf { editor.needsHistory },
            chronicDays = dailyChronic.takeIf { editor.needsHistory },
            day = strategy.day,
        )
    }

    override fun model(context: Context, editor: WidgetConfig, data: Any?): TileModel {
        data as Data
        val acuteDays = data.acuteDays
        val status = data.status
        val acute = data.acute
        val chronic = data.chronic
        val primary = MaterialColors.getColorOrNull(context, R.attr.textColorPrimary)
            ?: Color.BLACK
        val chronicColor = context.getColor(R.color.training_chronic_load)
        val optimal = context.getColor(R.color.training_load_optimal)
        val low = context.getColor(R.color.training_load_low)
        val high = context.getColor(R.color.training_load_high)
        // These bounds, together with high2 below, must stay in step with the 0.8, 1.5 and 2
        // thresholds in statusFor, or the needle and the chip could disagree.
        val optimalRange = 0.8f..1.5f
        val segmentColors = intArrayOf(low, optimal, high)
        // Three equal segments, so each status band fills one third regardless of how wide its
        // ratio range is.
        val segmentFracs = floatArrayOf(1f / 3f, 1f / 3f, 1f / 3f)
        val position: Float
        val high2 = 2f
        val reported = data.reported
        if (reported != null) {
            // A reported status puts the needle at the centre of its third, or at the far end for
            // VERY_HIGH.
            position = when (reported) {
                TrainingLoadStatus.LOW -> 0.166f
                TrainingLoadStatus.OPTIMAL -> 0.5f
                TrainingLoadStatus.HIGH -> 0.833f
                TrainingLoadStatus.VERY_HIGH -> 1f
            }
        } else if (acute > 0 && chronic > 0) {
            // each ratio band fills one third of the gauge
            val ratio = (acute.toDouble() / chronic.toDouble())
            // Example: acute 420 and chronic 382 give a ratio near 1.10, which takes the second
            // branch and lands inside the 0.334–0.666 slice.
            position = when {
                ratio < optimalRange.start -> GaugeDrawer.normalize(ratio, 0.0, optimalRange.start.toDouble(), 0.0, 0.333).toFloat()
                ratio < optimalRange.endInclusive -> GaugeDrawer.normalize(ratio, optimalRange.start.toDouble(), optimalRange.endInclusive.toDouble(), 0.334, 0.666).toFloat()
                ratio < high2 -> GaugeDrawer.normalize(ratio, optimalRange.endInclusive.toDouble(), high2.toDouble(), 0.667, 1.0).toFloat()
                else -> 1f
            }
        } else {
            // -1 marks that there is no needle position, because there is neither a report nor two
            // positive loads.
            position = -1f
        }
        // The accent follows status, which may have been computed, while the needle follows
        // reported first, so the two can come from different sources.
        val zoneAccent = status?.let {
            when (it) {
                TrainingLoadStatus.LOW -> low
                TrainingLoadStatus.OPTIMAL -> optimal
                TrainingLoadStatus.HIGH, TrainingLoadStatus.VERY_HIGH -> high
            }
        }
        val zones = GaugeSpec.Zones(segmentColors, segmentFracs, position, zoneAccent)
        val large = editor.isLargeStyle
        val chart = acuteDays?.let {
            // Missing chronic history becomes all NaN, which leaves chronicIndices empty and draws
            // no second line or band.
            val chronicDaysInternal = data.chronicDays ?: FloatArray(it.size) { Float.NaN }
            val chronicIndices = chronicDaysInternal.indices.filter { i -> !chronicDaysInternal[i].isNaN() }
            // The top includes 1.5 × chronic so the upper edge of the band fits. For the preview
            // data this is max(446, 573.6) = 573.6, giving maxY ≈ 631. The floor of 600 keeps
            // small loads from filling the chart.
            val top = (it.toList() + chronicIndices.map { i -> chronicDaysInternal[i] * optimalRange.endInclusive })
                .filter { v -> !v.isNaN() }
                .maxOrNull() ?: 0f
            // The band is built from the days that have a chronic value: its x positions, a lower
            // edge at 0.8 × chronic and an upper edge at 1.5 × chronic, in the optimal colour at
            // alpha 56.
            MiniChart.Line(
                points = it.indices.map { i -> PointF(i.toFloat(), it[i]) },
                xMax = (it.size - 1).toFloat(),
                yMin = 0f,
                yMax = maxOf(600f, top * 1.1f),
                color = primary,
                secondary = chronicIndices.map { i -> PointF(i.toFloat(), chronicDaysInternal[i]) },
                secondaryColor = chronicColor,
                // optimal band around the chronic load
                band = Band(
                    FloatArray(chronicIndices.size) { n -> chronicIndices[n].toFloat() },
                    FloatArray(chronicIndices.size) { n -> chronicDaysInternal[chronicIndices[n]] * optimalRange.start },
                    FloatArray(chronicIndices.size) { n -> chronicDaysInternal[chronicIndices[n]] * optimalRange.endInclusive },
                    ColorUtils.setAlphaComponent(optimal, 56),
                ),
                large = large,
            )
        }
        // Week-start axis labels are only produced when there is a chart to put them under.
        val xAxis = if (chart != null) {
            TileAxis.weekStarts(data.day)
        } else {
            emptyList()
        }
        if (acute <= 0) {
            // With no acute load the tile shows the empty model with the gauge. Only large, wide
            // or tall tiles also get the chart.
            return emptyModel(context, zones).let { if (large || editor.isWide || editor.isTall) it.copy(largeChart = chart, axis = xAxis) else it }
        }
        // Example: chronic 382 gives "306–573", from 305.6 and 573 after rounding.
        val optimalRangeText = if (chronic > 0) {
            "${(chronic * optimalRange.start).roundToInt()}\u2013${(chronic * optimalRange.endInclusive).roundToInt()}"
        } else {
            context.getString(R.string.stats_empty_value)
        }
        val acuteText = acute.toString()
        val statusChip = status?.let {
            val color = when (it) {
                TrainingLoadStatus.LOW -> low
                TrainingLoadStatus.OPTIMAL -> optimal
                TrainingLoadStatus.HIGH, TrainingLoadStatus.VERY_HIGH -> high
            }
            StatusLine.Chip(color, context.getString(nameOf(it)))
        }
        // Builds a comma-joined summary of title, acute value, status name and chronic details.
        // Parts that are null are dropped, so with chronic 0 only the first three appear.
        val d = listOfNotNull(
            editor.title(context, label),
            acute.toString(),
            status?.let { context.getString(nameOf(it)) },
            if (chronic > 0) context.getString(R.string.widget_load_description_chronic, chronic) else null,
            if (chronic > 0) context.getString(R.string.widget_load_description_range, (chronic * optimalRange.start).roundToInt(), (chronic * optimalRange.endInclusive).roundToInt()) else null,
        ).joinToString(", ")
        val base = TileModel(
            value = acuteText,
            gauge = zones,
            status = statusChip,
            contentDescription = d,
        )
        // Large tiles get the chart plus stats. The chronic stat is left out when chronic is 0,
        // but the optimal stat always appears and may show the empty-value string.
        if (large) {
            val chronicValue = chronic.takeIf { it > 0 }
            return base.copy(
                largeChart = chart,
                axis = xAxis,
                stats = listOfNotNull(
                    chronicValue?.let { Stat(it.toString(), context.getString(R.string.widget_stat_chronic)) },
                    Stat(optimalRangeText, context.getString(R.string.optimal)),
                ),
            )
        }
        // Wide or tall tiles get the chart without stats. All other sizes fall through to the
        // sparkline.
        if (editor.isWide || editor.isTall) {
            return base.copy(largeChart = chart, axis = xAxis)
        }
        return base.copy(
            chart = acuteDays?.let {
                // The sparkline scales to its own acute maximum plus 10%, with a floor of 1 so an
                // all-zero or all-NaN history still has a non-zero range.
                val max = it.filter { v -> !v.isNaN() }.maxOrNull() ?: 0f
                MiniChart.Line(
                    points = it.indices.map { i -> PointF(i.toFloat(), it[i]) },
                    xMax = (it.size - 1).toFloat(),
                    yMin = 0f,
                    yMax = maxOf(1f, max * 1.1f),
                    color = primary,
                )
            },
        )
    }

    override fun previewData(): Any {
        val acuteDays = floatArrayOf(
            340f, 352f, 371f, 365f, 348f, 362f, 390f, 402f, 385f, 370f, 356f, 381f,
            410f, 428f, 415f, 398f, 380f, 362f, 389f, 405f, 431f, 446f, 437f, 418f, 401f,
            395f, 412f, 420f,
        )
        // Chronic rises from 350 to 382.4 on the last day. With acute 420 the ratio is about 1.10,
        // so the preview shows OPTIMAL.
        val chronicDays = FloatArray(28) { it * 1.2f + 350f }
        val acute = acuteDays.last().roundToInt()
        val chronic = chronicDays.last().roundToInt()
        return Data(
            acute = acute,
            chronic = chronic,
            status = statusFor(acute, chronic),
            reported = null,
            acuteDays = acuteDays,
            chronicDays = chronicDays,
            day = LocalDate.now(),
        )
    }

    /**
     * Returns null when chronic is not positive, because no ratio can be formed. Otherwise it maps
     * acute/chronic to a band: below 0.8 is LOW, below 1.5 OPTIMAL, below 2 HIGH, else VERY_HIGH.
     */
    internal fun statusFor(acute: Int, chronic: Int): TrainingLoadStatus? {
        if (chronic <= 0) {
            return null
        }
        val ratio = acute.toFloat() / chronic.toFloat()
        return when {
            ratio < 0.8f -> TrainingLoadStatus.LOW
            ratio < 1.5f -> TrainingLoadStatus.OPTIMAL
            ratio < 2f -> TrainingLoadStatus.HIGH
            else -> TrainingLoadStatus.VERY_HIGH
        }
    }

    /**
     * Reads one metric's samples for a device and converts millisecond timestamps to seconds for
     * TimedValue.
     */
    private fun samples(
        db: LockHandler, device: GBDevice, type: Metric, from: Long, to: Long
    ): List<TimedValue> {
        val daoSession = db.session
        // When the experimental-metrics preference is on and the generic provider supports this
        // device and metric, that path is used instead of the coordinator's sample providers.
        if (GBApplication.getPrefs().experimentalMetrics() && GenericMetricSampleProvider.supportsMetrics(device, type)) {
            return GenericMetricSampleProvider.getMetricSamples(db, device, type, from, to)
                .map { TimedValue(it.timestamp / 1000, it.metricScore.toFloat()) }
        }
        val dType = device.deviceCoordinator
        // Any metric other than acute is read from the chronic provider. A missing provider yields
        // an empty list.
        return when (type) {
            Metric.GENERIC_TRAINING_LOAD_ACUTE -> {
                db.ensureNotClosed()
                (dType.getTrainingAcuteLoadSampleProvider(device, daoSession)?.getAllSamples(from, to) ?: emptyList())
                    .map { TimedValue(it.timestamp / 1000, it.value) }
            }

            else -> {
                db.ensureNotClosed()
                (dType.getTrainingChronicLoadSampleProvider(device, daoSession)?.getAllSamples(from, to) ?: emptyList())
                    .map { TimedValue(it.timestamp / 1000, it.value) }
            }
        }
    }

    /**
     * Maps each status to its display string, used for both the chip and the description.
     */
    private fun nameOf(status: TrainingLoadStatus): Int = when (status) {
        TrainingLoadStatus.LOW -> R.string.low
        TrainingLoadStatus.OPTIMAL -> R.string.optimal
        TrainingLoadStatus.HIGH -> R.string.high
        TrainingLoadStatus.VERY_HIGH -> R.string.very_high
    }

    /**
     * Carries the values from loadData or previewData to model, which casts its data argument to
     * this type.
     */
    private class Data(
        val acute: Int,
        val chronic: Int,
        val status: TrainingLoadStatus?,
        val reported: TrainingLoadStatus? = null,
        val acuteDays: FloatArray? = null,
        val chronicDays: FloatArray? = null,
        val day: LocalDate,
    )

    private val LOG = LoggerFactory.getLogger(TrainingLoadWidget::class.java)
}
