package nodomain.freeyourgadget.gadgetbridge.activities.dashboard

/** Gauge arithmetic. */
object GaugeDrawer {
    /** [value] mapped from [fromMin]..[fromMax] onto [toMin]..[toMax], linearly. */
    @JvmStatic
    fun normalize(value: Double, fromMin: Double, fromMax: Double, toMin: Double, toMax: Double): Double =
        if (fromMax == fromMin) toMin else toMin + (value - fromMin) / (fromMax - fromMin) * (toMax - toMin)
}
