/*
 * Builds a dashboard tile for training readiness. loadData runs first: inside one database session
 * it picks the latest report in the seven days ending at the query's end time and, when the tile
 * shows history, one score per day, then packs them into Data. model casts that Data back and
 * turns it into a TileModel. The score's band picks the gauge, chip and bar colors, each factor
 * the report has becomes a colored legend row, and the tile's shape decides which of history bars,
 * mini chart, factor rows and footer are attached. previewData supplies a fixed Data for previews
 * without any query.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.Color

import com.google.android.material.color.MaterialColors
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import nodomain.freeyourgadget.gadgetbridge.activities.charts.StressFragment.StressType
import nodomain.freeyourgadget.gadgetbridge.activities.charts.TrainingReadinessReport
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.HrvSummarySample.Status
import nodomain.freeyourgadget.gadgetbridge.model.TrainingLoadStatus
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.LegendRow
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetHistory
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Training readiness: the latest report's score on a zone gauge, with the factors it is built
 * from (HRV, acute load, sleep, recovery, stress) as legend rows and a 7-day history.
 */
object TrainingReadinessWidget : MetricWidget() {
    val LOG: Logger = LoggerFactory.getLogger(TrainingReadinessWidget::class.java)

    override val id = "trainingreadiness"
    override val label = R.string.metric_garmin_training_readiness
    override val icon = R.drawable.ic_widget_training_readiness
    override val chartTab = "trainingreadiness"

    override fun isSupportedBy(device: GBDevice): Boolean =
        device.deviceCoordinator.supportsTrainingReadiness(device)

    /**
     * Passed from loadData to model as Any, so both must agree on this type. report is null when
     * nothing was found or the report predates a past day, and history is null unless the tile
     * asked for history.
     */
    data class Data(
        val report: TrainingReadinessReport?,
        val isToday: Boolean,
        val history: FloatArray?,
        val day: LocalDate,
    )

    override suspend fun loadData(request: WidgetQuery, spec: WidgetConfig): Any {
        // timeTo and dayStartMinusDays are multiplied by 1000, so they are seconds and the report
        // queries take milliseconds. Going back six day-starts plus today covers seven days, which
        // matches the seven daily winners and seven history bars.
        val now = (request.query as DashboardQuery).timeTo * 1000L
        val weekStart = request.dayStartMinusDays(6) * 1000L
        var latest: TrainingReadinessReport? = null
        // One entry per day from dailyWinners; a day whose winner or score is missing becomes
        // null.
        val scores = mutableListOf<Float?>()
        try {
            // Both queries share one session, and the daily scores are only read when the tile
            // needs history; otherwise scores stays empty.
            WidgetQuery.db { session ->
                latest = TrainingReadinessArbiter.arbitrate(session, request, weekStart, now)
                if (spec.needsHistory) {
                    TrainingReadinessArbiter.dailyWinners(session, request, weekStart, 7)
                        .mapTo(scores) { it?.score?.toFloat() }
                }
            }
        } catch (e: Exception) {
            // The failure is logged and swallowed, so the tile still renders with whatever was
            // filled before it, possibly no report at all.
            LOG.error("Could not get training readiness", e)
        }
        // On past days, a report from before that day is not shown.
        val hidePreviousDay = !request.isToday && latest != null &&
            (latest!!.timestamp ?: 0L) < request.dayStart * 1000L
        // A missing timestamp counts as 0 in the check above and is hidden on a past day whenever
        // the day start is positive. On today the latest report is kept even if it is from an
        // earlier day.
        return Data(
            report = if (hidePreviousDay) null else latest,
            isToday = request.isToday,
            history = if (spec.needsHistory) FloatArray(7) { scores.getOrNull(it) ?: Float.NaN } else null,
            day = request.day,
        )
    }

    override fun model(
        context: Context,
        spec: WidgetConfig,
        data: Any?,
    ): TileModel {
        val d = data as Data
        val variant = spec.variant
        // Five colors indexed by band, so zoneIndex must never return more than 4.
        val zoneColors = IntArray(5) { context.getColor(TrainingReadinessReport.ZONE_COLOR_RES[it]) }
        val r = d.report
        val score = r?.score
        // The 0 fallback is only reachable when score is null, and that case returns before band
        // is used.
        val band = score?.let { zoneIndex(it) } ?: 0
        // Each bar is colored by the band of its own value, e.g. 82f truncates to 82, band 3. NaN
        // marks a day without data and gets color 0, which Android treats as fully transparent.
        val history = d.history?.let { h ->
            MiniChart.Bars(
                values = h,
                colors = h.map { if (it.isNaN()) 0 else zoneColors[zoneIndex(it.toInt())] }.toIntArray(),
                yMin = 0f, yMax = 100f,
            )
        }
        val historyBarLabels = if (history != null) TileAxis.weekdays(d.day) else emptyList()
        val readiness = TrainingReadinessReport.ZONE_SEGMENTS

        if (r == null || score == null) {
            // With no score the gauge shows only its zones. Tall or wide tiles still get the
            // history bars, and the number variant gets them as a mini chart.
            val empty = emptyModel(context, GaugeSpec.Zones(zoneColors, readiness))
            return when {
                spec.isTall || spec.isWide -> empty.copy(largeChart = history, axis = historyBarLabels)
                variant.id == WidgetVariant.NUMBER.id -> empty.copy(chart = history)
                else -> empty
            }
        }

        val zoneDescription = context.getString(TrainingReadinessReport.ZONE_DESC_RES[band])

        // Status colors shared with the training load widget.
        val secondary = MaterialColors.getColorOrNull(context, R.attr.textColorSecondary) ?: Color.GRAY
        val primary = MaterialColors.getColorOrNull(context, R.attr.textColorPrimary) ?: Color.GRAY
        val chronicColor = context.getColor(R.color.training_chronic_load)
        val optimalColor = context.getColor(R.color.training_load_optimal)

        // Training factors: each component score the readiness is built from, colored by its own band.
        val lowColor = context.getColor(R.color.training_load_low)
        val highColor = context.getColor(R.color.training_load_high)

        // listOfNotNull drops every factor the report lacks, so rows and legend text hold only
        // present factors, in this order.
        val trainingFactorRows = listOfNotNull(
            r.hrvWeeklyAverage?.let { avg ->
                val status = r.hrvStatus
                // Any HRV status other than the four known ones, or none, falls back to the
                // secondary text color.
                val color = when (status) {
                    Status.BALANCED -> R.color.hrv_status_balanced
                    Status.LOW -> R.color.hrv_status_low
                    Status.UNBALANCED -> R.color.hrv_status_unbalanced
                    Status.POOR -> R.color.hrv_status_poor
                    else -> null
                }?.let { context.getColor(it) } ?: secondary
                LegendRow(color, context.getString(R.string.hrv_status_unit, avg.toInt()), context.getString(R.string.pref_header_hrv_status), labelFirst = true)
            },
            r.acuteLoad?.let { acute ->
                val chronic = r.chronicLoad ?: 0
                // Uses the training load widget's status rule. A missing chronic load is passed as
                // 0, and a null status gets the secondary color.
                val color = when (TrainingLoadWidget.statusFor(acute, chronic)) {
                    TrainingLoadStatus.OPTIMAL -> optimalColor
                    TrainingLoadStatus.LOW -> lowColor
                    TrainingLoadStatus.HIGH, TrainingLoadStatus.VERY_HIGH -> highColor
                    null -> secondary
                }
                LegendRow(color, acute.toString(), context.getString(R.string.training_acute_load), labelFirst = true)
            },
            r.sleepScore?.let { sleep ->
                val color = context.getColor(
                    if (sleep >= 90) R.color.training_readiness_high
                    else if (sleep >= 80) R.color.training_readiness_moderate
                    else if (sleep >= 60) R.color.training_readiness_low
                    else R.color.training_readiness_poor
                )
                // The color above uses fixed sleep thresholds, e.g. 84 is at least 80 but below
                // 90, so it is moderate.
                LegendRow(color, sleep.toString(), context.getString(R.string.menuitem_sleep), labelFirst = true)
            },
            r.recoveryMinutes?.let { minutes ->
                val color = if (minutes.toInt() == 0) optimalColor else secondary
                // Hours come from integer division, so 300 minutes shows 5 and 90 minutes shows 1.
                // Only exactly zero minutes gets the optimal color.
                LegendRow(color, "${minutes.toInt() / 60}${context.getString(R.string.unit_hours)}", context.getString(R.string.recoveryTime), labelFirst = true)
            },
            r.sleepHistoryAvg?.let { sleep ->
                val color = context.getColor(
                    if (sleep >= 90) R.color.training_readiness_high
                    else if (sleep >= 80) R.color.training_readiness_moderate
                    else if (sleep >= 60) R.color.training_readiness_low
                    else R.color.training_readiness_poor
                )
                // The three-night sleep average uses the same thresholds as the sleep score.
                LegendRow(color, sleep.toString(), context.getString(R.string.training_readiness_factor_sleep_3_nights), labelFirst = true)
            },
            r.stressHistoryAvg?.let { stress ->
                val type = StressType.fromStress(r.stressRanges, stress)
                // The color comes from the stress type that the report's own stressRanges assign
                // to the average.
                val color = context.getColor(type.colorId)
                LegendRow(color, stress.toString(), context.getString(R.string.training_readiness_factor_stress_3_days), labelFirst = true)
            },
        )

        val value = score.toString()
        // The fill is the score as a fraction, e.g. 78 gives 0.78, with the value in band 3's
        // color.
        val gauge = GaugeSpec.Zones(zoneColors, readiness, score / 100f, markerColor = zoneColors[band])
        val chip = StatusLine.Chip(zoneColors[band], context.getString(TrainingReadinessReport.ZONE_NAME_RES[band]))
        val summary = listOf(
            spec.title(context, label),
            score.toString(),
            context.getString(TrainingReadinessReport.ZONE_NAME_RES[band]),
            zoneDescription,
        ).joinToString(", ")
        // joinToString's default ", " separator gives "label: value" pairs; with no rows the
        // description is just the summary.
        val legend = trainingFactorRows.joinToString { "${it.name}: ${it.value}" }
        val description = if (legend.isEmpty()) summary
            else context.getString(R.string.widget_overview_description, summary, legend)
        // The report time is only shown on the number variant and on wide tiles.
        val statusAtTime = r.timestamp
            ?.takeIf { variant.id == WidgetVariant.NUMBER.id || spec.isWide }
            ?.let { ts ->
                val time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), ZoneId.systemDefault())
                val date = time.toLocalDate()
                // Time only when the report falls on the displayed day, otherwise date and time,
                // so an older report shows its date.
                val formatter = if (date == d.day) DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                else DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                context.getString(R.string.widget_status_at_time, time.format(formatter))
            }
        val base = TileModel(value, gauge, chip, contentDescription = description, trailing = statusAtTime)
        // Order matters: tall is checked first, so a tall tile gets history bars but never factor
        // rows, even when it is large-style. Large-style tiles get rows and the zone description,
        // plus the updated line only on today's tile. Other non-wide tiles get the mini chart.
        return when {
            spec.isTall -> base.copy(
                largeChart = history, axis = historyBarLabels,
            )
            spec.isLargeStyle -> base.copy(
                legend = trainingFactorRows,
                notes = listOfNotNull(
                    zoneDescription,
                    if (d.isToday) r.timestamp?.let { buildUpdatedLabel(context, it) } else null,
                ),
            )
            spec.isWide -> base.copy(largeChart = history, axis = historyBarLabels)
            else -> base.copy(chart = history)
        }
    }

    /** Readiness band index (low → high) for a score. */
    private fun zoneIndex(score: Int): Int = when {
        // Bands: below 25 is 0, 25 to 49 is 1, 50 to 74 is 2, 75 to 94 is 3, 95 and up is 4; e.g.
        // 78 is band 3.
        score >= 95 -> 4
        score >= 75 -> 3
        score >= 50 -> 2
        score >= 25 -> 1
        else -> 0
    }

    /** "Updated at" text: time only within 12 hours, "yesterday" for the previous day, else date and time. */
    private fun buildUpdatedLabel(context: Context, timestamp: Long): String {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val time = Instant.ofEpochMilli(timestamp).atZone(zone)
        val style = FormatStyle.SHORT
        val timeText = time.format(DateTimeFormatter.ofLocalizedTime(style))
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return when {
            // Within 12 hours (43,200,000 ms) only the time is shown, even across midnight. Older
            // reports from yesterday get the yesterday text, and anything else gets full date and
            // time. A timestamp in the future gives a negative difference and also lands in the
            // first case.
            now - timestamp <= 12 * 60 * 60 * 1000L -> context.getString(R.string.widget_updated_at, timeText)
            time.toLocalDate() == today.minusDays(1) -> context.getString(R.string.widget_updated_yesterday_at, timeText)
            else -> context.getString(R.string.widget_updated_at, time.format(DateTimeFormatter.ofLocalizedDateTime(style)))
        }
    }

    /**
     * Score 78 lands in band 3, the report time is 07:12 today, and the last history bar equals
     * the score.
     */
    override fun previewData(): Any = Data(
        report = TrainingReadinessReport(
            score = 78,
            timestamp = LocalDate.now().atTime(7, 12).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            hrvStatus = Status.BALANCED,
            hrvWeeklyAverage = 52,
            acuteLoad = 420,
            chronicLoad = 382,
            sleepScore = 84,
            recoveryMinutes = 300,
            sleepHistoryAvg = 81,
            stressHistoryAvg = 28,
            stressRanges = intArrayOf(0, 40, 60, 80),
        ),
        isToday = true,
        history = floatArrayOf(64f, 71f, 58f, 82f, 76f, 69f, 78f),
        day = LocalDate.now(),
    )
}
