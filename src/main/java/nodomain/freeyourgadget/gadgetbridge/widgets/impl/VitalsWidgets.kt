/*
 * Single readings of the dashboard's devices: blood oxygen, heart-rate variability, blood
 * pressure, stress of the day, PAI and the training status the device reports.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.Color
import nodomain.freeyourgadget.gadgetbridge.activities.charts.StressFragment.StressType
import nodomain.freeyourgadget.gadgetbridge.devices.GenericMetricSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.HrvSummarySample
import nodomain.freeyourgadget.gadgetbridge.model.MetricSample
import nodomain.freeyourgadget.gadgetbridge.model.TrainingLoadStatus
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.LegendRow
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

/** The latest blood oxygen saturation, percent. */
object Spo2Widget : MetricWidget() {
    override val id = "spo2"
    override val label = R.string.widget_spo2
    override val icon = R.drawable.ic_pulmonology
    override val chartTab = "spo2"

    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsSpo2(device)

    /**
     * Asks each device for its latest sample up to the query end (seconds turned into
     * milliseconds) and keeps the newest by timestamp; -1 when there is none.
     */
    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any = query.db { handler ->
        query.devices.mapNotNull {
            it.deviceCoordinator.getSpo2SampleProvider(it, handler.session)?.getLatestSample(query.query.timeTo * 1000L)
        }.maxByOrNull { it.timestamp }?.spo2 ?: -1
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        val spo2 = data as Int
        // Zero and the -1 marker both give the dimmed dash.
        if (spo2 <= 0) return emptyModel(context)
        val color = if (spo2 >= 95) Color.rgb(0x43, 0xA0, 0x47) else Color.rgb(0xFB, 0x8C, 0x00)
        // Green from 95 %, orange below. The gauge maps 80..100 % onto 0..1: 97 gives 0.85, and
        // anything under 80 gives an empty ring.
        return TileModel(value = "$spo2%", gauge = GaugeSpec.Progress(color, ((spo2 - 80) / 20f).coerceIn(0f, 1f)))
    }

    override fun previewData(): Any = 97
}

/** Last night's heart-rate variability with the device's verdict. */
object HrvWidget : MetricWidget() {
    override val id = "hrv"
    override val label = R.string.pref_header_hrv_status
    override val icon = R.drawable.ic_heartrate
    override val chartTab = "hrvstatus"

    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsHrvMeasurement(device)

    class Data(val lastNight: Int, val status: HrvSummarySample.Status)

    /**
     * Keeps the newest summary across devices. A missing night average becomes -1 and a missing
     * status NONE, so the tile falls back to the dash or drops the chip.
     */
    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any = query.db { handler ->
        query.devices.mapNotNull {
            it.deviceCoordinator.getHrvSummarySampleProvider(it, handler.session)?.getLatestSample(query.query.timeTo * 1000L)
        }.maxByOrNull { it.timestamp }?.let { Data(it.lastNightAverage ?: -1, it.status ?: HrvSummarySample.Status.NONE) }
            ?: Data(-1, HrvSummarySample.Status.NONE)
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        data as Data
        // An average of 0 or below, including the -1 marker, counts as no reading.
        if (data.lastNight <= 0) return emptyModel(context)
        val color = context.getColor(
            when (data.status) {
                HrvSummarySample.Status.BALANCED -> R.color.hrv_status_balanced
                HrvSummarySample.Status.UNBALANCED -> R.color.hrv_status_unbalanced
                HrvSummarySample.Status.LOW -> R.color.hrv_status_low
                else -> R.color.hrv_status_poor
            }
        )
        // The gauge spans 0..120 ms, so 52 fills 0.43. The chip text is the status name with only
        // its first letter upper case (BALANCED reads Balanced), and NONE shows no chip.
        return TileModel(
            value = context.getString(R.string.hrv_status_unit, data.lastNight),
            gauge = GaugeSpec.Progress(color, (data.lastNight / 120f).coerceIn(0f, 1f)),
            status = data.status.takeIf { it != HrvSummarySample.Status.NONE }?.let { StatusLine.Chip(color, it.name.lowercase().replaceFirstChar(Char::uppercase)) },
        )
    }

    override fun previewData(): Any = Data(52, HrvSummarySample.Status.BALANCED)
}

/** The latest blood pressure, systolic over diastolic. */
object BloodPressureWidget : MetricWidget() {
    override val id = "bloodpressure"
    override val label = R.string.widget_blood_pressure
    override val icon = R.drawable.ic_heartrate
    override val chartTab = "bloodpressure"
    /**
     * Only these three sizes are offered, with WIDE listed first.
     */
    override val variants = listOf(WidgetVariant.WIDE, WidgetVariant.NUMBER, WidgetVariant.TALL)

    /**
     * A device counts as supported when its coordinator returns a blood pressure provider when
     * asked with a null session.
     */
    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.getBloodPressureSampleProvider(device, null) != null

    /**
     * Keeps the newest reading across devices as systolic to diastolic, or -1 to -1 when there is
     * none.
     */
    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any = query.db { handler ->
        query.devices.mapNotNull {
            it.deviceCoordinator.getBloodPressureSampleProvider(it, handler.session)?.getLatestSample(query.query.timeTo * 1000L)
        }.maxByOrNull { it.timestamp }?.let { it.bpSystolic to it.bpDiastolic } ?: (-1 to -1)
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        // The pair comes through as Any, so each side is cast back to Int.
        val (systolic, diastolic) = data as Pair<*, *>
        systolic as Int
        diastolic as Int
        // Only the systolic value decides emptiness, so -1 over -1 gives the dash.
        if (systolic <= 0) return emptyModel(context)
        // Green needs both systolic below 130 and diastolic below 85: 118/76 is green, 130/80 red.
        // The gauge maps 90..180 systolic onto 0..1, so 118 gives 0.31.
        val color = if (systolic < 130 && diastolic < 85) Color.rgb(0x43, 0xA0, 0x47) else Color.rgb(0xE5, 0x39, 0x35)
        return TileModel(value = "$systolic/$diastolic mmHg", gauge = GaugeSpec.Progress(color, ((systolic - 90) / 90f).coerceIn(0f, 1f)))
    }

    override fun previewData(): Any = 118 to 76
}

/** The day's stress: its average, and the time in each band (breakdown) or the bands' shares (segmented). */
object StressWidget : MetricWidget() {
    /**
     * These three sizes belong to this widget; SIMPLE has NUMBER's size and name, and BREAKDOWN
     * and SEGMENTED have TALL's size.
     */
    val SIMPLE = WidgetVariant(R.string.widget_variant_number, "simple", 3, 127)
    val BREAKDOWN = WidgetVariant(R.string.widget_variant_tall, "breakdown", 3, 200)
    val SEGMENTED = WidgetVariant(R.string.menuitem_calories_segmented, "segmented", 3, 200)

    override val id = "stress"
    override val label = R.string.widget_stress
    override val icon = R.drawable.ic_bolt
    override val chartTab = "stress"
    override val variants = listOf(SIMPLE, BREAKDOWN, SEGMENTED, WidgetVariant.TALL, WidgetVariant.WIDE)
    /**
     * Band colours in the order relaxed, mild, moderate, high, which is the index order of
     * bandMinutes and of the names in model.
     */
    private val BAND_COLORS = intArrayOf(Color.rgb(0x42, 0xA5, 0xF5), Color.rgb(0xFF, 0xCA, 0x28), Color.rgb(0xFF, 0x98, 0x00), Color.rgb(0xE5, 0x39, 0x35))

    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsStressMeasurement(device)

    /** The day's average and the minutes in each band (relaxed, mild, moderate, high). */
    class Data(val average: Int, val bandMinutes: IntArray)

    /**
     * Reads every stress sample from the day's start to the query end on every device, skipping
     * values of 0 or below. Each kept sample adds to the average and counts one into the band that
     * StressType.fromStress gives under that device's own ranges. These counts are what the tile
     * shows as times through clock.
     */
    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any = query.db { handler ->
        val bands = IntArray(4)
        val values = ArrayList<Int>()
        for (device in query.devices) {
            val ranges = device.deviceCoordinator.stressRanges
            device.deviceCoordinator.getStressSampleProvider(device, handler.session)
                ?.getAllSamples(query.dayStart * 1000L, query.query.timeTo * 1000L)
                ?.filter { it.stress > 0 }
                ?.forEach {
                    values += it.stress
                    bands[StressType.fromStress(ranges, it.stress).ordinal - 1]++
                }
        }
        // The average is truncated to an Int over all devices' samples together; -1 when no sample
        // was kept.
        Data(if (values.isEmpty()) -1 else values.average().toInt(), bands)
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        data as Data
        if (data.average < 0) return emptyModel(context)
        // The chip's band uses the fixed bounds 0, 40, 60 and 80, not the device ranges used in
        // loadData.
        val band = StressType.fromStress(intArrayOf(0, 40, 60, 80), data.average).ordinal - 1
        // The total is at least 1 so the band shares cannot divide by zero when every count is 0.
        val total = data.bandMinutes.sum().coerceAtLeast(1).toFloat()
        val names = listOf(R.string.widget_stress_relaxed, R.string.widget_stress_mild, R.string.widget_stress_moderate, R.string.widget_stress_high)
            .map { context.getString(it) }
        // The gauge zones 0.4, 0.2, 0.2 and 0.2 cover 0..100 at the same 40, 60 and 80 bounds, and
        // the needle sits at average/100 (34 gives 0.34). The choice of chart and legend follows
        // config.variant: SIMPLE has no composition chart, and only BREAKDOWN and TALL list the
        // bands.
        return TileModel(
            value = data.average.toString(),
            gauge = GaugeSpec.Zones(BAND_COLORS, floatArrayOf(0.4f, 0.2f, 0.2f, 0.2f), data.average / 100f),
            status = StatusLine.Chip(BAND_COLORS[band], names[band]),
            chart = if (config.variant.id == SIMPLE.id) null else MiniChart.Composition(BAND_COLORS, FloatArray(4) { data.bandMinutes[it] / total }),
            legend = if (config.variant.id == BREAKDOWN.id || config.variant.id == WidgetVariant.TALL.id) names.indices.map {
                // Each band's count goes through clock, so the preview's 520 reads 8:40.
                LegendRow(BAND_COLORS[it], clock(data.bandMinutes[it].toLong()), names[it])
            } else emptyList(),
        )
    }

    /**
     * The preview's counts add up to 775, so relaxed takes 520/775, about 0.67, of the composition
     * bar.
     */
    override fun previewData(): Any = Data(34, intArrayOf(520, 180, 60, 15))
}

/** The PAI the device keeps (a generic metric). */
object PaiWidget : MetricWidget() {
    override val id = "pai"
    override val label = R.string.widget_pai
    override val icon = R.drawable.ic_heartrate
    override val chartTab = "pai"

    override fun isSupportedBy(device: GBDevice) = GenericMetricSampleProvider.supportsMetrics(device, MetricSample.Metric.PAI)

    /**
     * The first device in query order that has a PAI sample wins, searched from time 0 to the
     * query end; it is not the newest across devices. -1 when there is none.
     */
    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any = query.db { handler ->
        query.devices.firstNotNullOfOrNull {
            GenericMetricSampleProvider.getLatestMetricSample(handler, it, MetricSample.Metric.PAI, 0L, query.query.timeTo * 1000L)
        }?.metricScore?.toInt() ?: -1
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        val pai = data as Int
        if (pai < 0) return emptyModel(context)
        val color = Color.rgb(0xE5, 0x39, 0x35)
        // The gauge fills pai/100, capped at 1, so 76 gives 0.76 and anything from 100 up is full.
        return TileModel(value = pai.toString(), gauge = GaugeSpec.Progress(color, (pai / 100f).coerceIn(0f, 1f)))
    }

    override fun previewData(): Any = 76
}

/** The training status the device reports for the shown day. */
object TrainingStatusWidget : MetricWidget() {
    override val id = "trainingstatus"
    override val label = R.string.widget_training_status
    override val icon = R.drawable.ic_widget_training_load
    override val chartTab = "load"

    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsTrainingLoad(device)

    /**
     * The first device in query order that reports a status wins; the result is null when none
     * does.
     */
    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any? = query.db { handler ->
        query.devices.firstNotNullOfOrNull {
            it.deviceCoordinator.getTrainingLoadStatus(it, handler.session, query.query.timeTo * 1000L)
        }
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        // Null data returns the dash before any status is read.
        val status = data as TrainingLoadStatus? ?: return emptyModel(context)
        // The when covers all four statuses with no else, so a new status would have to be added
        // here.
        val (name, color) = when (status) {
            TrainingLoadStatus.LOW -> R.string.low to R.color.training_load_low
            TrainingLoadStatus.OPTIMAL -> R.string.optimal to R.color.training_load_optimal
            TrainingLoadStatus.HIGH -> R.string.high to R.color.training_load_high
            // VERY_HIGH has its own name but shares the high colour.
            TrainingLoadStatus.VERY_HIGH -> R.string.very_high to R.color.training_load_high
        }
        return TileModel(
            value = context.getString(name),
            gauge = GaugeSpec.Progress(context.getColor(color), (status.ordinal + 1) / 4f),
            status = StatusLine.Chip(context.getColor(color), context.getString(name)),
        )
    }

    override fun previewData(): Any = TrainingLoadStatus.OPTIMAL
}
