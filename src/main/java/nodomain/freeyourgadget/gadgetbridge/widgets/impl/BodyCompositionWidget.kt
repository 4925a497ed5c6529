/*
 * Builds grid tiles for body-composition cards from weight-scale measurements. loadData queries
 * stabilized body-fat outputs over a lookback window, resolves the latest composition through the
 * fallback resolver and, for large tiles, turns the last month of samples into timed values. model
 * then reads that Data and asks the overridable hooks (valueOf, zones, colorFor, scale, format,
 * historyPadding, showsScale) for the hero text, gauge, chip and history line. Subclasses only
 * override those hooks, while loading, preview and click handling stay final.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.util.BodyCompositionCalculator
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatFallback
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatStabilizer
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWeightDetailActivity
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.TimedValue
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

// Shared base for the body-composition widgets. It loads the stabilized body-fat samples, then
// exposes the resolved value shaped for the grid tile (hero, gauge, history line, optional
// score-zone banding). Each concrete card only decides *which* number to show, its banding and colour.

abstract class BodyCompositionWidget : MetricWidget() {

    /**
     * composition is null when nothing resolves, history is null unless the tile is large, and
     * dayStart (seconds) anchors the history line and axis.
     */
    data class Data(
        val composition: BodyCompositionCalculator.BodyComposition?,
        val gender: Int,
        val history: List<TimedValue>?,
        val dayStart: Long,
    )

    // Shown for devices that can measure weight.
    final override fun isSupportedBy(device: GBDevice) =
        device.type.deviceCoordinator.supportsWeightMeasurement(device)

    final override val chartTab: String get() = "weight"

    /**
     * The result depends on the size tier: history is computed only for large tiles, so a small
     * tile never pays for mapping the chart range.
     */
    final override suspend fun loadData(range: WidgetQuery, size: WidgetConfig): Data {
        val gender = GBApplication.getPrefs().getInt("activity_user_gender", 0)
        val dayStart = range.dayStart
        val app = GBApplication.app()

        // The query reaches two weeks further back than the baseline window; only entries inside
        // the window are resolved.
        val baselineMs = range.dayStartMinusDays(BASELINE_WINDOW_DAYS) * 1000L
        // The query starts at the baseline start minus STABILIZER_LEAD_MS (1,209,600,000 ms), so
        // the stabilizer has earlier samples to work from before the first entry that is kept.
        val outputs = db {
            VitaBridgeBodyFatStabilizer.outputs(it, app, range, baselineMs - STABILIZER_LEAD_MS)
        }
        // Dropping the lead entries and sorting newest first gives the resolver the order it
        // reads, restricted to the baseline window.
        val raw = outputs
            .filter { it.timestampMs >= baselineMs }
            .sortedByDescending { it.timestampMs }
            .map {
                VitaBridgeBodyFatFallback.Entry(
                    it.timestampMs,
                    it.weightKg,
                    it.effectiveComposition,
                )
            }

        // latest is null when the resolver returns nothing or its effectiveComposition is null,
        // and model then shows the empty tile.
        val latest = VitaBridgeBodyFatFallback.resolve(raw, range.zone, null)?.effectiveComposition

        // Effective samples of the chart range — only when the tile takes the large tier (it
        // hosts the history line).
        val history = if (size.isLarge) {
            // CHART_DAYS - 1 reaches 29 days back from today's start, so today plus 29 earlier
            // days are charted.
            val chartFromMs = range.dayStartMinusDays(CHART_DAYS - 1) * 1000L
            outputs.filter { it.timestampMs >= chartFromMs }
                .sortedBy { it.timestampMs }
                .mapNotNull { output ->
                    output.effectiveComposition?.let {
                        // Timestamps become seconds to match dayStart, and outputs with no
                        // effective composition are skipped instead of being plotted as zero.
                        TimedValue(output.timestampMs / 1000, valueOf(it))
                    }
                }
        } else {
            null
        }

        return Data(latest, gender, history, dayStart)
    }

    /** The per-card number this widget renders. */
    open fun valueOf(composition: BodyCompositionCalculator.BodyComposition): Float =
        composition.basalMetabolicRate.toFloat()

    /**
     * Optional score banding for the hero gauge (e.g. a fat-mass zone bar). Default: none,
     * which falls back to a plain progress gauge against [colorFor].
     */
    open fun zones(data: Data): Zones? = null

    /** Tile colour — a solid read at-a-glance of where the card's value sits. */
    open fun colorFor(value: Float, data: Data): Int = NEUTRAL

    /** 0–1 position of [value] on the plain-gauge scale. Override to recalibrate. */
    open fun scale(value: Float): Float = ((value - GAUGE_MIN) / (GAUGE_MAX - GAUGE_MIN))
        .coerceIn(0f, 1f)

    /** Vertical inset for the plain-gauge history line. Override to widen the band. */
    open val historyPadding: Float get() = HISTORY_PADDING

    /** Draw the plain-gauge fallback only where a real scale exists. */
    open val showsScale: Boolean get() = true

    /** Hero label, in whole kilocalories by default. Override for other units. */
    open fun format(context: Context, value: Float): String =
        context.getString(R.string.body_composition_kcal, value.toInt())

    /**
     * Preview built from the weight widget's preview history with fixed age, height and
     * impedance values.
     */
    final override fun previewData(): Any {
        // Reads the same preference key as loadData, so previews follow the user's gender setting.
        val gender = GBApplication.getPrefs().getInt("activity_user_gender", 0)
        val weight = WeightWidget.previewData()
        // Age 35, height 178, weight 76 and impedance 500 are fixed, so the preview hero does not
        // depend on stored measurements.
        val composition = BcdUtil.compute(gender, 35, 178, 76f, 500f)
        return Data(
            composition = composition,
            gender = gender,
            history = (weight.history ?: emptyList())
                .mapNotNull {
                    // Each preview weight is recomputed with the same fixed inputs, and points
                    // where compute returns null are dropped.
                    BcdUtil.compute(gender, 35, 178, it.value, 500f)
                        ?.let { comp -> TimedValue(it.seconds, valueOf(comp)) }
                },
            dayStart = weight.dayStart,
        )
    }

    /**
     * Callers must pass the Data produced by loadData or previewData, because the cast fails on
     * anything else.
     */
    final override fun model(context: Context, size: WidgetConfig, data: Any?): TileModel {
        data as Data
        val points = data.dayStart
        val comp = data.composition
        // A gray gauge at -1 marks the missing value.
        if (comp == null) return emptyModel(context, GaugeSpec.Progress(Color.GRAY, -1f))

        val value = valueOf(comp)
        val zones = zones(data)
        // Zone bar when the card has score zones, otherwise a plain progress bar where a scale exists.
        val gauge: MiniChart? = when {
            // The banding comes from the zones object: its colours and segment shares, and the
            // marker sits at scale(value).
            zones != null -> MiniChart.ZoneBar(
                zones.colors,
                zones.segments,
                scale(value),
            )
            showsScale -> MiniChart.Progress(colorFor(value, data), scale(value))
            else -> null
        }
        val hero = format(context, value)

        val history = data.history
        // There is no line for small tiles or empty history, and a null line also leaves
        // historyAxis empty.
        val line = (history?.takeIf { size.isLarge && it.isNotEmpty() })
            ?.let { WeightWidget.historyLine(it, points, colorFor(value, data), historyPadding) }

        return TileModel(
            value = hero,
            gauge = GaugeSpec.Progress(colorFor(value, data), scale(value)),
            // The chip names the zone the value falls in; cards without zones show none.
            status = zones?.let {
                val label = it.labelFor(value)
                StatusLine.Chip(colorFor(value, data), context.getString(label))
            },
            // Tall tiles with a history line drop the bar.
            chart = if (size.isTall && line != null) null else gauge,
            largeChart = line,
            axis = if (line != null) WeightWidget.historyAxis(points) else emptyList(),
        )
    }

    /**
     * Every variant, size and index opens the same weight detail screen.
     */
    final override fun onClick(view: View, variant: WidgetVariant, size: WidgetConfig, index: Int) {
        view.context.startActivity(Intent(view.context, VitaBridgeWeightDetailActivity::class.java))
    }

    /** Score zones of a card: their [colors], their [segments] (shares 0..1) and the label of a value. */
    class Zones(val colors: IntArray, val segments: FloatArray, val labelFor: (Float) -> Int)

    companion object {
        @JvmField
        val GREEN = 0xFF4CAF50.toInt()
        @JvmField
        val ORANGE = 0xFFFF9800.toInt()
        @JvmField
        val RED = 0xFFF44336.toInt()
        @JvmField
        val NEUTRAL = 0xFF03A9F4.toInt()

        /**
         * CHART_DAYS bounds the history line. BASELINE_WINDOW_DAYS bounds which entries reach the
         * resolver.
         */
        private const val CHART_DAYS = 30
        private const val BASELINE_WINDOW_DAYS = 90
        private const val STABILIZER_LEAD_MS = 14 * 24 * 60 * 60 * 1000L

        // plain gauge position bounds (kcal) and sparkline padding — not clinical reference ranges
        private const val GAUGE_MIN = 1000f
        /**
         * Example: 1750 kcal gives (1750 - 1000) / 1500 = 0.5. Values below 1000 clamp to 0 and
         * values above 2500 clamp to 1.
         */
        private const val GAUGE_MAX = 2500f
        /**
         * This is the default vertical inset handed to WeightWidget.historyLine, and subclasses
         * can change it through historyPadding.
         */
        private const val HISTORY_PADDING = 0.5f
    }
}
