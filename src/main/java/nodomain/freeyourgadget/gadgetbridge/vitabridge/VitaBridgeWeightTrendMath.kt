/*
 * Defines value types for a weight trend with a body-fat overlay. Each Reading pairs a timestamped
 * weight Point with an optional BodyFatPoint, and BodyFatSeries keeps measured and carried-forward
 * body-fat points in separate lists next to a trend line.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeightTrendMath.BodyFatPoint
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeightTrendMath.BodyFatSeries
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeightTrendMath.Point
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt

class VitaBridgeWeightTrendMath {
    /**
     * A single timestamped sample; value is a plain Float, so the same type holds both weight and
     * body-fat values.
     */
    data class Point(
        val timestampMs: Long,
        val value: Float,
    )

    /**
     * A body-fat reading paired with whether it was actually measured at that
     * instant (isMeasured = true) or carried forward from an earlier reading
     * (isMeasured = false).
     */
    data class BodyFatPoint(val point: Point, val isMeasured: Boolean)

    data class Reading(
        val weight: Point,
        /** Body-fat reading aligned to this weight reading, or null if none. */
        val bodyFat: BodyFatPoint?,
    )

    /** The body-fat overlay split into what was measured vs. carried forward. */
    data class BodyFatSeries(
        val measured: ArrayList<Point>,
        val carried: List<Point>,
        val trend: List<Point>,
    )

}

/**
 * Only measured points are smoothed, and system points pass through unchanged. For example, with 4
 * measured points smooth uses window max(2, round(4/3)=1) = 2 and sigma 1.0.
 */
fun bodyFat(points: List<BodyFatPoint>): BodyFatSeries {
    val measured = points.filter { it.isMeasured }
    val system = points.filterNot { it.isMeasured }
    val measuredPoints = measured.mapTo(ArrayList<Point>()) { it.point }
    val systemPoints = system.map { it.point }
    return BodyFatSeries(measuredPoints, systemPoints, smooth(measuredPoints, 2, 3))
  }

// Exponentially weighted smoothing over a window of neighbours; the first and last points stay unchanged.
fun smooth(points: ArrayList<Point>, minWindow: Int, divisor: Int): List<Point> {
    if (points.size <= 2) return points
    val window = maxOf(minWindow, (points.size.toDouble() / divisor).roundToInt())
    val sigma = maxOf(1.0, window / 2.0)
    return points.mapIndexed { index, point ->
      if (index == 0 || index == points.lastIndex) return@mapIndexed point
      // Near either end the window is clipped to the list bounds, so fewer neighbours contribute
      // there.
      val start = maxOf(0, index - window); val end = minOf(points.lastIndex, index + window)
      var total = 0.0; var weightTotal = 0.0
      for (neighbor in start..end) {
        val weight = exp(-abs(neighbor - index) / sigma); total += points[neighbor].value * weight; weightTotal += weight
      }
      // Dividing by the sum of the weights keeps the result a weighted average, so the values stay
      // on the same scale.
      Point(point.timestampMs, (total / weightTotal).toFloat())
    }
  }
