/*
 * Handles taps on the workouts screen's week controls and its category filter, choosing the action
 * from a byte id fixed when the listener is built. Ids 0 to 3 change fragment.weekReferenceDate
 * through a calendar sheet, a one-week step or a jump to today, and then reload. Any other id
 * builds a single-select popup with "All" followed by every WorkoutCategory. Picking a row writes
 * fragment.selectedCategory, reloads and closes the popup. The card is measured before it is shown
 * so the popup's height fits the space below the tapped view.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.coroutineScope

import java.time.LocalDate

import kotlin.math.min

import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.vitabridge.R

/**
 * One instance is attached per control, and classId picks its action; any id outside 0 to 3 falls
 * through to the category filter.
 */
class VitaBridgeWorkoutsClickListener(
    private val fragment: VitaBridgeWorkoutsFragment,
    private val classId: Byte
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            0.toByte() -> {
                // Open the calendar sheet in week mode.
                VitaBridgeCalendarSheet.show(
                    fragment.requireContext(),
                    fragment.viewLifecycleOwner.lifecycle.coroutineScope,
                    fragment.weekReferenceDate,
                    VitaBridgeCalendarSheet.Mode.WEEK
                ) { picked ->
                    fragment.weekReferenceDate = picked
                    // The picked date becomes the new reference date, and the reload redraws the
                    // week that contains it.
                    fragment.reloadData()
                }

                return
            }
            1.toByte() -> {
                // Prev week
                fragment.shiftWeek(-1L)
                return
            }
            2.toByte() -> {
                // Next week
                fragment.shiftWeek(1L)
                return
            }
            3.toByte() -> {
                // Today — jump back to the current week.
                if (fragment.weekReferenceDate != LocalDate.now()) {
                    val today = LocalDate.now()
                    fragment.weekReferenceDate = today
                    fragment.reloadData()
                }
                return
            }
        }

        // Category filter dropdown.
        val anchor = view!!
        val ctx = anchor.context

        // Single-select category menu, anchored at the Category button. The
        // current selection carries the tealTint highlight + a check so the
        // active filter is obvious at a glance.
        val margin = 16
        // For example, a 360dp screen gives min(224, 328) = 224dp and a 200dp screen gives 168dp;
        // coerceAtLeast(1) keeps screens narrower than 32dp from producing a zero or negative
        // width.
        val width = min(224, ctx.resources.configuration.screenWidthDp - 2 * margin)
        val widthPx = ctx.dp(width.coerceAtLeast(1))
        val popup = PopupWindow(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // Focusable and outside-touchable so a tap elsewhere closes the menu, and
            // INPUT_METHOD_NOT_NEEDED keeps the keyboard out of it.
            isFocusable = true
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        }

        // The unfiltered "All" row has no category membership, so it tracks
        // the explicit "nothing selected" state.
        val current = fragment.selectedCategory
        // Every row shares this callback, which applies the choice, reloads and then dismisses the
        // popup.
        val choose: (WorkoutCategory?) -> Unit = { cat ->
            fragment.selectedCategory = cat
            fragment.reloadData()
            popup.dismiss()
        }

        val dp1 = 1
        val dp4 = 4
        val dp6 = 6
        val dp8 = 8
        val dp14 = 14
        val dp16 = 16
        val dp18 = 18
        val dp44 = 44
        // Converts dp values to pixels for this context.
        val toPx: (Int) -> Int = { value -> ctx.dp(value) }
        val teal = ctx.getColor(R.color.vb_teal_ink)
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, toPx(dp4), 0, toPx(dp4))
            // Putting null first makes "All" index 0, so N categories give N + 1 rows separated by
            // N dividers.
            listOf<WorkoutCategory?>(null).plus(WorkoutCategory.entries)
                .forEachIndexed { index, cat ->
                    if (index > 0) addView(ctx.divider(start = dp16))
                    // When no category is selected, current is null and only the "All" row
                    // matches.
                    val selected = cat == current
                    val row = LinearLayout(ctx).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = toPx(dp44)
                        setPaddingRelative(toPx(dp14), toPx(dp6), toPx(dp14), toPx(dp6))
                        isSelected = selected
                        isFocusable = true
                        if (selected) setBackgroundColor(ctx.getColor(R.color.vb_teal_tint))
                        applyRippleForeground(this, 0)
                        setOnClickListener { choose(cat) }
                        // Label column; weight 1 pushes the check to the trailing edge.
                        addView(TextView(ctx).apply {
                            // Category rows use the fragment's label, and the null "All" row falls
                            // back to the string resource.
                            text = cat?.let(fragment::categoryLabel)
                                ?: fragment.getString(R.string.vb_workouts_filter_all)
                            textSize = 14f
                            setTextColor(if (selected) teal else ctx.getColor(R.color.vb_ink))
                            if (selected) setTypeface(typeface, Typeface.BOLD)
                        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        // The check icon is added only on the selected row and is hidden from
                        // accessibility, since the row's selected state already carries that
                        // meaning.
                        if (selected) addView(ImageView(ctx).apply {
                            setImageResource(R.drawable.ic_vb_check)
                            setColorFilter(teal)
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        }, LinearLayout.LayoutParams(toPx(dp18), toPx(dp18)).apply { marginStart = toPx(dp8) })
                    }
                    addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
        }
        val card = ctx.card().apply {
            cardElevation = toPx(dp8).toFloat()
            strokeWidth = toPx(dp1)
            clipToOutline = true
            addView(ScrollView(ctx).apply { addView(column) },
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The same 4dp gap limits the available height and offsets the popup below the anchor.
        val gap = ctx.dp(dp4)
        // Measure the card at the popup width, capped to the space below the
        // anchor, so the popup gets the card's real height.
        card.measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(
                popup.getMaxAvailableHeight(anchor, gap),
                View.MeasureSpec.AT_MOST
            )
        )
        popup.contentView = card
        // The height is set from the measured card rather than WRAP_CONTENT, so a long list is
        // capped and scrolls inside the ScrollView.
        popup.height = card.measuredHeight
        // End-anchored so the filter card opens under its button's right edge.
        popup.showAsDropDown(anchor, 0, gap, Gravity.END)
    }
}
