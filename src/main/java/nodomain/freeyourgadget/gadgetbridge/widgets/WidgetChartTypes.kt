/*
 * Value types of the dashboard widget charts: a timed sample, a hypnogram run and a gauge, and the
 * marker of the classes that provide widget data per device.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

/** Marks a class that provides data for the dashboard widgets of the user's devices. */
interface DeviceWidgetsProvider {
    /** The widgets of the devices this provider stands for; none by default. */
    fun getWidgets(): List<GBWidget> = emptyList()
}

/** A sample value at a time in epoch seconds. */
data class TimedValue(val seconds: Long, val value: Float)

/** A run of one sleep lane (0 awake, 1 REM, 2 light, 3 deep) from [start] to [end], epoch seconds. */
data class HypnogramSegment(val lane: Int, val start: Long, val end: Long)

/** How a widget's gauge is drawn. */
sealed class GaugeSpec {
    /** A ring filled to [fraction] (0..1) in [color]; a negative fraction draws an empty ring. */
    data class Progress(val color: Int, val fraction: Float) : GaugeSpec()

    /**
     * Coloured zones of the arc, [segments] being their shares (0..1) in [colors]; the marker sits
     * at [marker] (negative: none) in [markerColor], or in the colour of the zone it falls into.
     */
    data class Zones(
        val colors: IntArray,
        val segments: FloatArray,
        val marker: Float = -1f,
        val markerColor: Int? = null,
        val gapBetweenSegments: Boolean = true,
    ) : GaugeSpec()
}
