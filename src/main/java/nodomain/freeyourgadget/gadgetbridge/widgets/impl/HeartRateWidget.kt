/*
 * Builds the heart-rate tile. loadData gathers the day's valid heart-rate samples from every
 * device in context.devices, folds them into a time-weighted average with a minimum and
 * maximum, and can bucket them into 96 quarter-hour means; it also reads the latest resting rate
 * and the user's date of birth. The results travel as a private Data object, which model casts
 * back and turns into a zone-coloured gauge, status line, stats and chart, chosen by the key's
 * style flags. previewData returns a fixed Data that goes through the same model path.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.Color
import android.graphics.PointF

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.time.LocalDate
import java.time.Period

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.HeartRateUtils
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample
import nodomain.freeyourgadget.gadgetbridge.util.TimeWeightedAverageAccumulator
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

import org.slf4j.LoggerFactory

/**
 * A single shared instance that holds no vars; all per-call state lives in locals and in Data.
 */
object HeartRateWidget : MetricWidget() {
    private val LOG = LoggerFactory.getLogger(HeartRateWidget::class.java)

    override val id = "heartrate"
    override val label = R.string.menuitem_hr
    override val icon = R.drawable.ic_heartrate
    override val chartTab: String = "heartrate"

    /**
     * Zone lower limits as percent of the maximum heart rate; with a maximum of 190 they give 95,
     * 114, 133, 152 and 171 bpm.
     */
    private val ZONE_PERCENTAGES = intArrayOf(50, 60, 70, 80, 90)
    private val COLOR = Color.rgb(239, 68, 68)
    private val COLOR_RESTING_LINE = Color.rgb(90, 42, 42)

    /** Gauge colours: the band below the first zone, then the five heart-rate zones. */
    private val ZONE_COLORS = intArrayOf(
        Color.rgb(0x8F, 0x8F, 0x8F),
        Color.rgb(0x4F, 0xB3, 0xF0),
        Color.rgb(0x5B, 0xB5, 0x34),
        Color.rgb(0xF5, 0xA6, 0x23),
        Color.rgb(0xFF, 0x5A, 0x1F),
        Color.rgb(0xD6, 0x3A, 0x3A),
    )

    /**
     * Carries loadData's results to model, which casts its Any argument to this type, so loadData
     * and previewData must both return it.
     */
    private class Data(
        val maxHeartRate: Int,
        val resting: Int,
        val minimum: Int,
        val maximum: Int,
        val average: Int,
        /** 15-minute heart-rate means across the day, or null when no history was requested. */
        val line: FloatArray?,
    )

    override fun isSupportedBy(device: GBDevice): Boolean =
        device.deviceCoordinator.supportsHeartRateMeasurement(device)

    /**
     * The heart-rate trace as a [MiniChart.Line] over the 96 fifteen-minute means.
     * Missing buckets stay in the path as NaN, except a single missing bucket between two measured
     * ones, which is left out. With [showResting], the resting heart rate is drawn as a level line.
     */
    private fun dayLine(
        fiveMinMeans: FloatArray,
        data: Data,
        showResting: Boolean,
    ): MiniChart.Line {
        // For means [60, NaN, 62] the middle bucket is isolated and skipped, giving points (0,60)
        // and (2,62); a run [NaN, NaN] is kept. At either end getOrNull yields null, so a missing
        // end bucket is never counted as isolated.
        val path = ArrayList<PointF>()
        fiveMinMeans.forEachIndexed { i, mean ->
            val isolated = mean.isNaN() &&
                fiveMinMeans.getOrNull(i - 1)?.isNaN() == false &&
                fiveMinMeans.getOrNull(i + 1)?.isNaN() == false
            if (!isolated) path += PointF(i.toFloat(), mean)
        }
        // Highest measured mean plus 10, but never below 160: a peak of 118 gives 160, a peak of
        // 175 gives 185, and an all-NaN day gives 160.
        val ceiling = (fiveMinMeans.filter { !it.isNaN() }.maxOrNull() ?: 0f).let { max(160f, it + 10f) }
        // Zero means the resting rate is unknown, so no level line is drawn.
        val resting = data.resting.takeIf { showResting && it > 0 }?.toFloat()
        // Point x values are bucket indexes 0 to 95, matching the 96 passed as durationMin.
        return MiniChart.Line(
            points = path,
            xMax = 96f,
            yMin = 40f,
            yMax = ceiling,
            color = COLOR,
            referenceY = resting,
            referenceColor = COLOR_RESTING_LINE,
        )
    }

    /** Position of a heart-rate [bpm] on the 40-200 gauge arc as a fraction. */
    private fun gaugeFraction(bpm: Int): Float = ((bpm - 40) / 160f).coerceIn(0f, 1f)

    /** The heart rate with its unit, or the empty placeholder when there is none. */
    private fun Context.withUnit(bpm: Int) =
        if (bpm > 0) "$bpm ${getString(R.string.bpm)}" else getString(R.string.stats_empty_value)

    /** The devices' resting heart rate, or null when it can't be read. */
    private suspend fun WidgetQuery.deviceResting(): Int? =
        try {
            // Devices are asked in order, and the first non-null latest resting heart rate wins;
            // any exception is logged and yields null, which loadData turns into 0.
            db { handler ->
                devices.firstNotNullOfOrNull { device ->
                    device.deviceCoordinator
                        .getHeartRateRestingSampleProvider(device, handler.daoSession)
                        .getLatestSample()
                        ?.heartRate
                }
            }
        } catch (e: Exception) {
            LOG.error("Could not get resting heart rate", e)
            null
        }

    /**
     * If reading samples throws, the error is logged and whatever was collected so far is still
     * used, so the tile shows fewer or no readings instead of failing.
     */
    override suspend fun loadData(
        context: WidgetQuery,
        key: WidgetConfig,
    ): Any {
        val rawSamples = ArrayList<TimedValue>()
        // Largest allowed measurement gap over all devices, used below as the cap for one
        // reading's weight.
        var maxGapMinutes = 0
        var lastTimestamp = 0
        var lastValue = 0
        try {
            val chosenHrUtils = HeartRateUtils.getInstance()
            for (device in context.devices) {
                maxGapMinutes = maxOf(
                    maxGapMinutes,
                    device.deviceCoordinator.getMaxHeartRateMeasurementsGapMinutes(device),
                )
                // Window from dayStart to 86400 seconds later.
                val samples = context.db { handler ->
                    device.deviceCoordinator.getSampleProvider(device, handler.daoSession)
                        .getAllActivitySamples(context.dayStart.toInt(), (context.dayStart + 24 * 60 * 60).toInt())
                }
                for (sample: ActivitySample in samples) {
                    // Invalid values are dropped here, so they affect neither the average, the
                    // minimum and maximum, nor the chart.
                    if (!chosenHrUtils.isValidHeartRateValue(sample.heartRate)) continue
                    if (sample.timestamp > lastTimestamp) {
                        lastTimestamp = sample.timestamp
                        lastValue = sample.heartRate
                    }
                    rawSamples += TimedValue(sample.timestamp.toLong(), sample.heartRate.toFloat())
                }
            }
        } catch (e: Exception) {
            LOG.error("Could not get heart rate samples", e)
        }
        // Samples are appended device by device; the weighted average below needs ascending time,
        // or elapsed could turn negative.
        rawSamples.sortBy { it.seconds }

        // The gap limit is in seconds and at least 60: a 10-minute device gap gives 600, and 0
        // gives 60.
        val averages = TimeWeightedAverageAccumulator((if (maxGapMinutes < 1) 1 else maxGapMinutes) * 60L)
        for (reading in rawSamples) {
            val seconds = reading.seconds
            val value = reading.value.toDouble()
            if (value > averages.max) averages.max = value
            if (value < averages.min) averages.min = value
            // The first reading always gets a weight of 60 seconds.
            if (averages.first) {
                averages.weightedSum = value * 60.0
                averages.totalWeight = 60L
                averages.lastTimestamp = seconds
                averages.first = false
                averages.count++
            } else {
                // Each later reading is weighted by the seconds since the previous one. With 60
                // bpm at t=0 and 80 bpm at t=120, the sum is 3600 + 9600 = 13200 over a weight of
                // 180, an average of 73.
                var elapsed = seconds - averages.lastTimestamp
                val maxTimeDiff = averages.maxTimeDiff
                // A gap longer than the allowed measurement gap counts as one minute.
                if (maxTimeDiff > 0L && elapsed > maxTimeDiff) elapsed = 60L
                averages.weightedSum = elapsed * value + averages.weightedSum
                averages.totalWeight += elapsed
                averages.lastTimestamp = seconds
                averages.count++
            }
        }
        // count rises once per reading, so this is false only when no valid sample was found.
        val hasData = averages.count > 0

        // The user profile is read in full; only the date of birth is used here.
        val prefs = GBApplication.getPrefs()
        prefs.getString("mi_user_alias", "gadgetbridge-user")
        prefs.getInt("activity_user_gender", 0)
        prefs.getInt("activity_user_height_cm", 175)
        prefs.getInt("activity_user_weight_kg", 70)
        val dateOfBirth = prefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        prefs.getInt("activity_user_sleep_duration_minutes", 420)
        prefs.getInt("fitness_goal", 8000)
        prefs.getInt("activity_user_calories_burnt", 350)
        prefs.getInt("activity_user_distance_meters", 5000)
        prefs.getInt("activity_user_activetime_minutes", 60)
        prefs.getInt("activity_user_goal_standing_hours", 12)
        prefs.getInt("activity_user_goal_hydration_ml", 2000)
        prefs.getInt("activity_user_step_length_cm", 0)
        // Whole years of age; with age 30 the maximum heart rate below is 190.
        val age = Period.between(dateOfBirth, LocalDate.now()).years
        // Quarter-hour means are built only when the key asks for history; otherwise the chart is
        // left out.
        val line = if (key.needsHistory) {
            WidgetHistory.bucketAverages(96, context.dayStart, 15 * 60L, rawSamples)
        } else {
            null
        }
        // 0 stands for an unknown resting rate from here on.
        val resting = context.deviceResting() ?: 0
        // totalWeight is at least 60 once a reading exists; the zero check only guards the
        // division.
        val average = if (hasData) {
            (if (averages.totalWeight == 0L) 0.0 else averages.weightedSum / averages.totalWeight).roundToInt()
        } else {
            0
        }
        context.isToday
        // Maximum heart rate is 220 minus age, and the zones in model are derived from it.
        return Data(
            maxHeartRate = 220 - age,
            resting = resting,
            minimum = if (hasData) averages.min.roundToInt() else 0,
            maximum = if (hasData) averages.max.roundToInt() else 0,
            average = average,
            line = line,
        )
    }

    override fun model(
        context: Context,
        key: WidgetConfig,
        data: Any?,
    ): TileModel {
        // Throws ClassCastException for anything other than Data.
        data as Data
        val aboveResting = data.resting > 0
        // The shown value is the resting rate when it is known, and otherwise the day's
        // time-weighted average; the label at statLabel follows the same choice.
        val average = if (aboveResting) data.resting else data.average
        val trace = data.line
        // Kept at 1 or more, so zone limits stay non-negative even when age reaches 220 or more.
        val maxHeartRate = data.maxHeartRate.coerceAtLeast(1)
        // The 40-200 gauge arc split at the zone limits: the band below the first zone, then the five zones.
        val zoneFractions = FloatArray(ZONE_PERCENTAGES.size + 1) { zoneIndex ->
            val bandStart = if (zoneIndex == 0) 40 else Math.round(
                maxHeartRate * ZONE_PERCENTAGES[zoneIndex - 1] / 100f,
            )
            // The last band always ends at the top of the arc.
            val bandEnd = if (zoneIndex == ZONE_PERCENTAGES.size) 200 else {
                Math.round(maxHeartRate * ZONE_PERCENTAGES[zoneIndex] / 100f)
            }
            // With a maximum of 190 the bands span 55, 19, 19, 19, 19 and 29 bpm, that is 0.34375,
            // 0.11875 four times and 0.18125, which sum to 1; limits below 40 clamp to zero-width
            // bands.
            gaugeFraction(bandEnd) - gaugeFraction(bandStart)
        }
        // With no value the tile still shows the zone bands, only without fill.
        if (average <= 0) {
            return emptyModel(
                context,
                GaugeSpec.Zones(
                    colors = ZONE_COLORS,
                    segments = zoneFractions,
                ),
            )
        }
        val statLabel = context.getString(if (aboveResting) R.string.hr_resting else R.string.hr_average)
        val zoneBoundaries = IntArray(ZONE_PERCENTAGES.size) { i ->
            Math.round(maxHeartRate * ZONE_PERCENTAGES[i] / 100f)
        }
        // Number of zone limits at or below the value: 120 bpm against 95, 114, 133, 152 and 171
        // gives 2. The range 0 to 5 indexes the six zone colours.
        val currentZone = zoneBoundaries.count { bpm -> average >= bpm }

        // The dial fills up to the shown heart rate and takes the colour of its zone.
        val zones = GaugeSpec.Zones(
            colors = ZONE_COLORS,
            segments = zoneFractions,
            marker = gaugeFraction(average),
            markerColor = ZONE_COLORS[currentZone],
        )
        val valueLabel = "$average ${context.getString(R.string.bpm)}"
        val minimumLabel = context.getString(R.string.hr_minimum)
        val maximumLabel = context.getString(R.string.hr_maximum)
        // The range text needs both a minimum and a maximum; otherwise only a chip with the label
        // is shown.
        val statusLine = if (data.minimum > 0 && data.maximum > 0) {
            StatusLine.Text(
                "$statLabel \u00b7 $minimumLabel ${data.minimum} \u00b7 $maximumLabel ${data.maximum}",
            )
        } else {
            StatusLine.Chip(COLOR, statLabel)
        }
        // Used only by the large style, where they take the place of the status line.
        val wideStats = listOf(
            Stat(context.withUnit(average), statLabel),
            Stat(context.withUnit(data.minimum), minimumLabel),
            Stat(context.withUnit(data.maximum), maximumLabel),
        )
        // Title, the shown value and the day's range in one sentence.
        val description = buildString {
            // Uses the same value, labels and units as the visible parts, so the description and
            // the tile read alike.
            append(key.title(context, label))
            append(", ")
            append(statLabel)
            append(" ")
            append(valueLabel)
            append(", ")
            append(minimumLabel)
            append(" ")
            append(context.withUnit(data.minimum))
            append(", ")
            append(maximumLabel)
            append(" ")
            append(context.withUnit(data.maximum))
        }
        val model = TileModel(
            value = valueLabel,
            gauge = zones,
            contentDescription = description,
            valueNote = statLabel,
        )
        // Large style: wide chart with the resting line, hour axis and the three stats, but no
        // status line.
        if (key.isLargeStyle) {
            return model.copy(
                largeChart = trace?.let { dayLine(it, data, true) },
                axis = TileAxis.HOURS,
                stats = wideStats,
            )
        }
        // Neither tall nor wide: status line and a small chart without the resting line.
        if (!key.isTall && !key.isWide) {
            return model.copy(
                status = statusLine,
                chart = trace?.let { dayLine(it, data, false) },
            )
        }
        // Tall or wide tiles: status line plus a wide chart with the resting line.
        return model.copy(
            status = statusLine,
            largeChart = trace?.let { dayLine(it, data, true) },
            axis = TileAxis.HOURS,
        )
    }

    /**
     * Fixed sample values, not read from any device or preference.
     */
    override fun previewData(): Any {
        // Sixteen hourly values fill buckets 0 to 63 at four buckets each, since i / 4 picks the
        // hour.
        val hourly = intArrayOf(58, 55, 53, 52, 52, 54, 61, 78, 86, 74, 71, 76, 104, 83, 75, 72)
        return Data(
            maxHeartRate = 190,
            resting = 56,
            minimum = 49,
            maximum = 118,
            average = 68,
            line = FloatArray(96) { i ->
                // 4 buckets per value with a ±3 bpm ripple; the rest of the day stays empty.
                hourly.getOrNull(i / 4)?.let { bpm -> 3f * sin(i * 1.7f) + bpm } ?: Float.NaN
            },
        )
    }
}
