/*
 * Draws a compact bar chart from rows the caller has already sorted, with one equal-width slot per
 * row across the padded width, and turns taps into date selections. Callers set sortedRows, range
 * and selectedDate; these plain setters do not invalidate the view. onDraw and hitIndexForX use
 * the same slot arithmetic, so a tap anywhere in a slot maps to that slot's row. onTouchEvent then
 * hands that row's date to onSelectDate.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.max
import kotlin.math.min
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDailyRow
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDetailRange
import nodomain.freeyourgadget.vitabridge.R

/**
 * Period trend strip: one rounded bar per row. The selected day (or month, in the year range) is
 * drawn in its full accent colour, the other bars dimmed, and rows without data as a short baseline.
 */
class VitaBridgePeriodTrendStripView(activity: VitaBridgeMetricDetailActivity) : View(activity) {

  private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val baselinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = context.getColor(R.color.vb_sunk)
  }
  private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 1f.dp()
    color = context.getColor(R.color.vb_ink4)
    pathEffect = DashPathEffect(floatArrayOf(3f.dp(), 3f.dp()), 0f)
  }
  private val barPath = Path()
  private val plot = RectF()

  var sortedRows: List<MetricDailyRow> = emptyList()
  var range: MetricDetailRange = MetricDetailRange.WEEK
  var selectedDate: LocalDate? = null
  /**
   * Receives the date of the tapped row; the default does nothing.
   */
  var onSelectDate: (LocalDate) -> Unit = { Unit }

  init {
    isClickable = true
  }

  private fun Float.dp(): Float = this * resources.displayMetrics.density

  internal fun getRenderedRows(): List<MetricDailyRow> = sortedRows

  /**
   * Maps x to a row index over the half-open span [left, right), using the same slots as onDraw.
   * Example: a 300 px width with no padding and 7 rows gives slots of about 42.9 px, so x = 100
   * gives 2.33, which is index 2, while x = 300 returns null.
   */
  internal fun hitIndexForX(x: Float): Int? {
    if (sortedRows.isEmpty()) return null
    val left = paddingLeft.toFloat()
    val right = width - paddingRight.toFloat()
    if (right <= left || x < left || x >= right) return null
    val slot = (right - left) / sortedRows.size
    // coerceIn stops float rounding from pushing a point in the last slot past lastIndex.
    return (((x - left) / slot).toInt()).coerceIn(0, sortedRows.lastIndex)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (sortedRows.isEmpty()) return
    val plotLeft = paddingLeft.toFloat()
    val plotTop = paddingTop.toFloat()
    val plotRight = width - paddingRight.toFloat()
    // Keeps 8dp free under the bars; max stops the bottom from rising above the top on short
    // views, which the size check below then rejects.
    val plotBottom = max((height - paddingBottom - 8f.dp()).toFloat(), paddingTop.toFloat())
    plot.set(plotLeft, plotTop, plotRight, plotBottom)
    if (plot.width() <= 0f || plot.height() <= 0f) return

    val slot = plot.width() / sortedRows.size
    // Bars are at most 10dp wide and leave 4dp of each slot free, but are never thinner than 2dp:
    // with a 5dp slot, 5 − 4 = 1dp is raised to 2dp.
    val barWidth = min(10f.dp(), slot - 4f.dp()).coerceAtLeast(2f.dp())

    sortedRows.forEachIndexed { index, row ->
      val centerX = plot.left + (index + 0.5f) * slot
      val fraction = row.barFraction.coerceIn(0f, 1f)
      // Rows without data or with a zero fraction get a 2dp baseline stub instead of a bar, so
      // every slot shows something.
      if (!row.hasData || fraction <= 0f) {
        canvas.drawRoundRect(
          centerX - barWidth / 2f,
          plot.bottom - 2f.dp(),
          centerX + barWidth / 2f,
          plot.bottom,
          1f.dp(),
          1f.dp(),
          baselinePaint,
        )
        return@forEachIndexed
      }
      // In the year range a bar counts as selected when it falls in the same month as
      // selectedDate; other ranges need the exact date.
      val selectedInRange = when (range) {
        MetricDetailRange.YEAR ->
          selectedDate?.let { YearMonth.from(row.date) == YearMonth.from(it) } ?: false
        else -> row.date == selectedDate
      }
      val color = context.getColor(row.accentColorRes)
      // Unselected bars keep their RGB but get alpha 0x73, so 0xFF3366CC becomes 0x733366CC.
      barPaint.color = if (selectedInRange) color else (0x73 shl 24) or (color and 0x00FFFFFF)
        // Bars are at least 3dp tall, so small non-zero fractions stay visible.
        val barHeight = (plot.height() * fraction).coerceAtLeast(3f.dp())
        val radius = 3f.dp().coerceAtMost(barWidth / 2f)
        barPath.rewind()
        // Only the two top corners are rounded, and the radius is capped at half the bar width.
        barPath.addRoundRect(
          centerX - barWidth / 2f,
          plot.bottom - barHeight,
          centerX + barWidth / 2f,
          plot.bottom,
          floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f),
          Path.Direction.CW,
        )
        canvas.drawPath(barPath, barPaint)
      }
    }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Takes the width the parent offers and asks for 64dp of height, which resolveSize trims to an
    // AT_MOST limit or replaces with an EXACTLY size.
    setMeasuredDimension(
      getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
      resolveSize(64f.dp().toInt(), heightMeasureSpec),
    )
  }

  override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
    // Claims the gesture only when the press lands inside a slot, so the matching ACTION_UP is
    // delivered here.
    MotionEvent.ACTION_DOWN -> hitIndexForX(event.x) != null
    MotionEvent.ACTION_UP -> {
      // The index is recomputed on release, so the row that gets selected is where the finger
      // lifts, not where it went down.
      val index = hitIndexForX(event.x)
      if (index == null) false else {
        onSelectDate(sortedRows[index].date)
        performClick()
      }
    }
    else -> super.onTouchEvent(event)
  }

  /**
   * Always reports the click as handled, whatever the base class returns.
   */
  override fun performClick(): Boolean {
    super.performClick()
    return true
  }

}
