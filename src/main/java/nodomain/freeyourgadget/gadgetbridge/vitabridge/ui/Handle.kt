/*
 * Holds the results of a built segmented control and the track that paints its selection thumb.
 * SlidingTrack keeps one animator, an origin rectangle and the selected segment. Each animation
 * frame invalidates the track, and dispatchDraw blends the thumb from origin to the selected
 * child's bounds, drawing it under the children. Detaching cancels the animator.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView


import java.util.ArrayList

import android.graphics.Typeface
import android.view.Gravity

import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeSegmentedControl {
    /**
     * A built segmented control.
     *
     * @param root The control to place into a view hierarchy.
     * @param segments The segment views inside [root].
     * @param setSelectedIndex Selects the segment at the given index.
     */
    data class Handle(
        val root: LinearLayout,
        val segments: ArrayList<View>,
        val setSelectedIndex: (Int) -> Unit,
    )

    /**
     * A built segmented control backed by a [RadioGroup].
     *
     * @property root The control to place into a view hierarchy.
     * @property segmentIds The view ids of the segments inside [root], in order.
     * @property selectSilently Selects the segment at the given index.
     */
    data class RadioHandle(
        val root: RadioGroup,
        val segmentIds: ArrayList<Int>,
        val selectSilently: (Int) -> Unit,
    )

    /**
     * Segment container that draws a rounded thumb behind the [selected] segment, moving it
     * from [origin] while [animator] runs.
     */
    class SlidingTrack(context: Context) : LinearLayout(context) {
        /**
         * A single drawable is reused on every draw, and only its bounds change between frames.
         */
        val thumb = GradientDrawable().apply {
            cornerRadius = VitaBridgeUi.dp(context, 10).toFloat()
            setColor(context.getColor(R.color.vb_sheet))

        }

        /**
         * This is read during animation but never written in this class, so it must hold the start
         * bounds before animator starts.
         */
        val origin = Rect()

        /**
         * Runs from 0 to 1 over 200 ms. Each update redraws the track, and the value is the blend
         * fraction read in dispatchDraw.
         */
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200
            interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
            addUpdateListener {
                invalidate()
            }
        }

        /** Segment the thumb is drawn behind; the animation moves the thumb towards it. */
        var selected: View? = null

        override fun dispatchDraw(canvas: Canvas) {
            // With no selected segment, no thumb is drawn and only the children paint.
            selected?.let { selected ->
                if (animator.isRunning) {
                    // obtain the multiplier
                    val progress = animator.animatedValue as Float

                    // interpolate: origin + (target - origin) * progress
                    val runner = origin
                    // Each edge moves linearly: origin left 0, selected left 100 and progress 0.25
                    // give 0 + 25 = 25, and toInt truncates toward zero.
                    val newLeft = runner.left + ((selected.left - runner.left) * progress).toInt()
                    val newTop = runner.top + ((selected.top - runner.top) * progress).toInt()
                    val newRight = runner.right + ((selected.right - runner.right) * progress).toInt()
                    val newBottom = runner.bottom + ((selected.bottom - runner.bottom) * progress).toInt()

                    thumb.setBounds(newLeft, newTop, newRight, newBottom)
                } else thumb.setBounds(selected.left, selected.top, selected.right, selected.bottom)

                // The thumb is drawn before super.dispatchDraw, so the children paint over it.
                thumb.draw(canvas)
            }

            super.dispatchDraw(canvas)
        }

        override fun onDetachedFromWindow() {
            // Stops further updates from invalidating a view that is no longer attached.
            animator.cancel()
            super.onDetachedFromWindow()
        }
    }

    companion object {
        /**
         * A segmented control of [labels] on a sunk track, [selected] first selected; a tap on a
         * segment moves the thumb to it (sliding, unless [fullWidth] is false and the control wraps)
         * and reports its index to [onSelected].
         */
        fun build(
            context: Context,
            labels: List<String>,
            selected: Int,
            heightDp: Int,
            fullWidth: Boolean = false,
            onSelected: (Int) -> Unit,
        ): Handle {
            val track = SlidingTrack(context).apply {
                val pad = VitaBridgeUi.dp(context, 4)
                setPadding(pad, pad, pad, pad)
                background = GradientDrawable().apply {
                    cornerRadius = VitaBridgeUi.dp(context, 14).toFloat()
                    setColor(context.getColor(R.color.vb_sunk))
                }
            }
            val segments = ArrayList<View>(labels.size)
            labels.forEachIndexed { index, label ->
                val segment = TextView(context).apply {
                    text = label
                    gravity = Gravity.CENTER
                    textSize = 13f
                    typeface = Typeface.DEFAULT_BOLD
                    isClickable = true
                    isFocusable = true
                    setOnClickListener(SegmentClickListener(index, onSelected, track, segments, true, context))
                }
                val width = if (fullWidth) 0 else LinearLayout.LayoutParams.WRAP_CONTENT
                track.addView(segment, LinearLayout.LayoutParams(width, VitaBridgeUi.dp(context, heightDp), if (fullWidth) 1f else 0f))
                segments.add(segment)
            }
            applySelection(track, segments, false, context, selected)
            return Handle(track, segments) { index -> applySelection(track, segments, false, context, index) }
        }

        /** Marks segment [index] selected, with the thumb sliding to it when [slide]. */
        fun applySelection(track: SlidingTrack, segments: ArrayList<View>, slide: Boolean, context: Context, index: Int) {
            val target = segments.getOrNull(index) ?: return
            val previous = track.selected
            if (slide && previous != null && previous !== target) {
                track.origin.set(previous.left, previous.top, previous.right, previous.bottom)
                track.selected = target
                track.animator.start()
            } else {
                track.selected = target
                track.invalidate()
            }
            segments.forEachIndexed { i, segment ->
                segment.isSelected = i == index
                (segment as? TextView)?.setTextColor(context.getColor(if (i == index) R.color.vb_teal_ink else R.color.vb_ink2))
            }
        }
    }
}
