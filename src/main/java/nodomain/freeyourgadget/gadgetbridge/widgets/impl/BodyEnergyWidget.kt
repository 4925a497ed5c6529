/*
 * Builds a dashboard tile for body energy. loadData reads samples through each device
 * coordinator's body energy sample provider and fills a Data record, and model turns that record
 * into a TileModel whose layout depends on the size flags. For today, the newest sample across all
 * devices gives the current level. When history is wanted, the samples in the query's time range
 * give the last value, an optional hourly chart series and the summed rises and falls. Fields left
 * at -1 mark values that were not found, and model checks them before falling back to emptyModel.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.PointF
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.RelativeSizeSpan

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import java.util.Objects

import nodomain.freeyourgadget.gadgetbridge.database.DBHandler
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.BodyEnergySample
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.LegendRow
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.TimedValue
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The Data type parameter is nullable, but model requires a non-null record, which loadData always
 * returns.
 */
object BodyEnergyWidget : MetricWidget() {
    override val id = "bodyenergy"
    override val label: Int = R.string.body_energy
    override val icon: Int = R.drawable.ic_bolt
    override val chartTab = "bodyenergy"

    override fun isSupportedBy(device: GBDevice): Boolean {
        return device.mDeviceType.deviceCoordinator.supportsBodyEnergy(device)
    }

    override suspend fun loadData(scope: WidgetQuery, editor: WidgetConfig): Data? {
        val query = scope.query as DashboardQuery
        // timeTo is in seconds, while DateUtils.isToday expects epoch milliseconds, hence the
        // multiplication.
        val isToday = DateUtils.isToday(query.timeTo * 1000L)

        val result = Data(
            isToday = isToday,
        )

        if (isToday) {
            try {
                var latest: BodyEnergySample? = null
                for (d in scope.devices as List<GBDevice>) {
                    val s: BodyEnergySample? = scope.db { db: DBHandler ->
                        d.mDeviceType.deviceCoordinator
                            .getBodyEnergySampleProvider(d, db.daoSession)
                            .latestSample
                    }
                    // Keeps the sample with the largest timestamp across all devices; a device
                    // without a sample yields null and is skipped, and on equal timestamps the
                    // earlier device wins because the comparison is strict.
                    if (s != null && (latest == null || s.timestamp > latest.timestamp)) {
                        latest = s
                    }
                }
                // If no device has a sample, value stays -1, which model treats as no data.
                if (latest != null) result.value = latest.energy
            } catch (e: Exception) {
                // A failure is logged and leaves value at -1 instead of aborting the load.
                LOG.error("Could not get body energy for today", e)
            }
        }

        // Today's latest value is enough when no history is shown
        if (isToday && !editor.needsHistory) {
            return result
        }

        // Collect the samples and the gained/lost totals of the queried range
        try {
            for (d in scope.devices as List<GBDevice>) {
                // The range bounds are converted from seconds to milliseconds for getAllSamples.
                val data: List<BodyEnergySample>? = scope.db { db: DBHandler ->
                    d.mDeviceType.deviceCoordinator
                        .getBodyEnergySampleProvider(d, db.daoSession)
                        .getAllSamples(query.timeFrom * 1000L, query.timeTo * 1000L)
                }
                if (data == null || data.isEmpty()) {
                    continue
                }

                // Use the last value
                result.lastOfDay = data.last().energy

                // Each device with samples overwrites lastOfDay, samples, dayStart, gained and
                // lost, so the last device in the list that has data determines these fields.
                if (editor.isLarge) {
                    // Sample timestamps are divided by 1000, so TimedValue.seconds holds epoch
                    // seconds, matching dayStart for the chart's hour axis.
                    result.samples = data.map { e ->
                        TimedValue(
                            e.timestamp.toLong() / 1000,
                            e.energy.toFloat()
                        )
                    }
                    result.dayStart = scope.dayStart
                }

                // With a single sample there is no step to compare, so gained and lost keep their
                // earlier values, -1 unless an earlier device set them.
                if (data.size > 1) {
                    var gained = 0
                    var lost = 0
                    // Sums every rise into gained and every fall into lost; energies 32, 40, 35
                    // give gained 8 and lost 5, and a flat step adds 0 to lost.
                    for (i in 1..<data.size) {
                        val left = data[i - 1]
                        val right = data[i]
                        if (right.energy > left.energy) {
                            gained += right.energy - left.energy
                        } else {
                            lost += left.energy - right.energy
                        }
                    }
                    result.gained = gained
                    result.lost = lost
                }
            }
        } catch (e: Exception) {
            // A failure here keeps whatever fields were filled before it.
            LOG.error("Could not calculate body energy change", e)
        }

        return result
    }

    override fun model(context: Context, size: WidgetConfig, input: Any?): TileModel {
        val data = input as Data
        val isToday = data.isToday
        val primary = context.getColor(R.color.body_energy_level_color)
        // Today uses the newest sample, other days the last sample of the range.
        val current = if (isToday) data.value else data.lastOfDay
        if (size.isLarge) {
            val n = current
            // A negative level means nothing was loaded, so an empty tile with a -1 progress value
            // is returned.
            if (n < 0) {
                return emptyModel(
                    context,
                    chart = MiniChart.Progress(primary, -1f),
                )
            }

            val lost = context.getColor(R.color.body_energy_lost_color)
            val series = data.samples ?: emptyList()
            // peak is the highest sample in the series, or null when there are no samples.
            val peak = series.maxByOrNull(TimedValue::value)
            val text = context.getString(R.string.body_energy_percentage, n)
            // The chart's y range is 0 to 100, and dividing by 100 gives the gauge fraction; 54
            // becomes 0.54.
            val progress = GaugeSpec.Progress(primary, n / 100f)

            // coerceAtLeast(0) shows the -1 sentinel as 0, so the legend reads +0 and -0 when no
            // totals were computed; the peak row is dropped by filterNotNull when there is no
            // peak.
            if (size.isTall) {
                return TileModel(
                    value = text,
                    gauge = progress,
                    legend = listOf(
                        LegendRow(
                            color = primary,
                            value = "+${data.gained.coerceAtLeast(0)}",
                            name = context.getString(R.string.body_energy_gained),
                            warn = false,
                        ),
                        LegendRow(
                            color = lost,
                            value = "-${data.lost.coerceAtLeast(0)}",
                            name = context.getString(R.string.body_energy_lost),
                            warn = false,
                        ),
                        peak?.let {
                            LegendRow(
                                color = primary,
                                value = context.getString(
                                    R.string.body_energy_percentage,
                                    it.value.toInt(),
                                ),
                                name = context.getString(R.string.widget_legend_energy_peak),
                                warn = false,
                            )
                        },
                    ).filterNotNull(),
                )
            }

            // Formatted in the system default zone using the short localized time style; null when
            // there are no samples.
            val peakTime = peak?.let {
                Instant.ofEpochSecond(it.seconds)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
            }

            val line = MiniChart.Line(
                points = series.map {
                    // x is hours since dayStart: a sample 5400 seconds after dayStart lands at 1.5
                    // on the 0 to 24 axis.
                    PointF((it.seconds - data.dayStart) / 3600f, it.value)
                },
                xMax = 24f,
                yMin = 0f,
                yMax = 100f,
                color = primary,
                secondary = null,
                band = null,
            )

            // The peak stat is omitted when there is no peak time, leaving only the gained and
            // lost stats.
            if (size.isLargeStyle) {
                return TileModel(
                    value = text,
                    gauge = progress,
                    largeChart = line,
                    axis = TileAxis.HOURS,
                    stats = listOf(
                        Stat("+${data.gained.coerceAtLeast(0)}", context.getString(R.string.body_energy_gained)),
                        Stat(
                            "-${data.lost.coerceAtLeast(0)}",
                            context.getString(R.string.body_energy_lost),
                        ),
                        peakTime?.let {
                            Stat(
                                it,
                                context.getString(R.string.widget_legend_energy_peak),
                            )
                        },
                    ).filterNotNull(),
                )
            }

            // The accent chip appears only when the peak is above the current level; with a peak
            // of 84 and a level of 54 it reports a drop of 30 together with the peak time.
            return TileModel(
                value = text,
                gauge = progress,
                status = if (peak == null || !(peak.value > n)) null else StatusLine.Chip(
                    lost,
                    context.getString(
                        R.string.widget_status_decrease_since_peak,
                        peak.value.toInt() - n,
                        peakTime,
                    ),
                ),
                chart = MiniChart.Progress(primary, n / 100f),
                largeChart = line,
                axis = TileAxis.HOURS,
            )
        } else if (size.needsHistory) {
            val n = if (isToday) data.value else data.lastOfDay
            if (n < 0) {
                return emptyModel(
                    context,
                    chart = MiniChart.Progress(primary, -1f),
                )
            }

            // The charged and drained text is shown only when both totals were computed, which
            // needs at least two samples in the range.
            return TileModel(
                value = context.getString(R.string.body_energy_percentage, n),
                gauge = GaugeSpec.Progress(primary, n / 100f),
                status = if (data.gained < 0 || data.lost < 0) null else StatusLine.Text(
                    Objects.requireNonNull(
                        context.getString(
                            R.string.widget_status_energy_charged_drained,
                            data.gained,
                            data.lost,
                        )
                    )
                ),
                chart = MiniChart.Progress(primary, n / 100f),
            )
        } else if (isToday) {
            // Here current equals data.value because isToday holds.
            if (current < 0) {
                return emptyModel(context)
            }

            return TileModel(
                value = context.getString(R.string.body_energy_percentage, current),
                gauge = GaugeSpec.Progress(primary, data.value / 100f),
            )
        } else if (data.gained < 0 || data.lost < 0) {
            // A past day with no totals has nothing to show.
            return emptyModel(context)
        }

        // Shrinks only the first character, the arrow, to 65% of the text size.
        val attach = { text: SpannableString ->
            text.setSpan(
                RelativeSizeSpan(.65f),
                0,
                1, // attaches to the first character only
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val up = SpannableString("↑${data.gained}")
        attach(up)
        val down = SpannableString("↓${data.lost}")
        attach(down)

        return TileModel(
            value = TextUtils.concat(up, " ", down),
            gauge = GaugeSpec.Zones(
                intArrayOf(primary, context.getColor(R.color.body_energy_lost_color)),
                (data.gained + data.lost).toFloat().let {
                    // The zones split the gauge by share of movement: gained 52 and lost 30 give
                    // 52/82 ≈ 0.63 and 30/82 ≈ 0.37. A zero total gives two empty zones and avoids
                    // dividing by zero.
                    if (it > 0) floatArrayOf(
                        data.gained / it,
                        data.lost / it,
                    )
                    else floatArrayOf(0f, 0f)
                }),
        )
    }

    override fun previewData(): Data {
        val begin = LocalDate.of(2026, 1, 1)
            .atStartOfDay(ZoneId.systemDefault())
            .toEpochSecond()
        // These are hourly levels from the day's start; the preset gained 52 and lost 30 equal the
        // rise from 32 to 84 and the fall from 84 to 54 in this series.
        val body = listOf(32, 40, 49, 58, 66, 73, 79, 84, 81, 76, 72, 69, 65, 63, 58, 54)
        val nowBp = body.last()

        // samples places body[hour] at begin plus hour times 3600 seconds, one point per hour.
        return Data(
            value = nowBp,
            gained = 52,
            lost = 30,
            isToday = true,
            lastOfDay = nowBp,
            samples = (0..15).map{ hour -> TimedValue(begin + hour * 3600, body[hour].toFloat()) },
            dayStart = begin,
        )
    }

    /**
     * A value of -1 in value, gained, lost or lastOfDay means not found, and model checks for
     * negatives before using them; the fields are var because loadData fills them step by step.
     */
    data class Data(
        var value: Int = -1,
        var gained: Int = -1,
        var lost: Int = -1,
        var isToday: Boolean,

        // Filled in to show the trend or history graph
        var lastOfDay: Int = -1,
        var samples: List<TimedValue>? = null,
        var dayStart: Long = 0,
    )

    /**
     * Records the exceptions caught in loadData.
     */
    private val LOG: Logger = LoggerFactory.getLogger(BodyEnergyWidget::class.java)
}
