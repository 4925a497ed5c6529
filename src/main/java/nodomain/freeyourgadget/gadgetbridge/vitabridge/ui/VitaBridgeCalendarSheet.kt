/*
 * Shows a bottom sheet with a month calendar that lets the user pick a day, or a week in week
 * mode, and marks each day with dots for a met step goal and for recorded workouts. `show` builds
 * the static layout: the navigation row, the weekday header, an empty grid container and a legend.
 * It then wires a refresh closure that repaints through `renderGrid`, using `monthCache` when the
 * month is cached and otherwise painting an empty grid while `loadMonthData` runs in a coroutine.
 * `loadMonthData` reads workout summaries and daily step totals from the local database, merges in
 * Health Connect exercise sessions that are not near-duplicates, and builds one `DayInfo` per day
 * of the month. The cache is shared across every opening of the sheet.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.LifecycleCoroutineScope

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummaryDao
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.model.DailyTotals
import nodomain.freeyourgadget.gadgetbridge.vitabridge.healthConnectInit
import nodomain.freeyourgadget.vitabridge.R

/**
 * Bottom sheet with a month calendar for picking a day (or the week containing it),
 * with dots marking days that met the step goal and days with workouts.
 */
object VitaBridgeCalendarSheet {

    /**
     * Chooses the sheet title and whether `renderGrid` highlights the whole row of the selected
     * week; tap handling is the same in both modes and always reports the tapped day.
     */
    enum class Mode { DAY, WEEK }

    /** Per-day summary used to paint dots on the calendar. */
    data class DayInfo(
        val date: LocalDate,
        val steps: Int,
        val workoutCount: Int,
        val goalMet: Boolean,
        val hasWorkout: Boolean,
    )

    /**
     * Shared by all sheets and keyed by month. `show` only adds or overwrites entries. The refresh
     * closure snapshots this reference and compares it after loading, so replacing the whole map
     * while a load runs makes that load repaint from the new map.
     */
    @Volatile
    var monthCache = ConcurrentHashMap<YearMonth, MonthData>()

    /** Per-day data of one calendar month, used for dot rendering. */
    data class MonthData(
        val days: Map<LocalDate, DayInfo>,
    )

    /**
     * Opens the month calendar bottom-sheet with [anchor] selected. [onDateSelected]
     * is invoked with the resolved target date when the user taps a date, and also
     * when they tap "Back to today".
     */
    fun show(
        context: Context,
        scope: LifecycleCoroutineScope,
        anchor: LocalDate,
        mode: Mode,
        onDateSelected: (LocalDate) -> Any?,
    ) {
        /**
         * Converts dp to pixels with rounding, e.g. 10dp at density 2.625 gives 26.25, which
         * becomes 26px.
         */
        val dp: (Int) -> Int = { value -> (value * context.resources.displayMetrics.density).roundToInt() }
        val today = LocalDate.now()
        val todayMonth = YearMonth.from(today)
        /**
         * Mutable boxes that the click listeners and the refresh closure capture, so navigation
         * and selection can change state that later repaints read.
         */
        val selectedDate = Ref.ObjectRef<LocalDate>().apply { element = anchor }
        val displayedMonth = Ref.ObjectRef<YearMonth>().apply { element = YearMonth.from(anchor) }
        /**
         * Starts from the cached month when present, otherwise from empty data with no dots.
         */
        val monthData = Ref.ObjectRef<MonthData>().apply { element = monthCache[displayedMonth.element] ?: MonthData(emptyMap()) }
        /**
         * Filled only after the sheet exists. The "Back to today" action is created before the
         * dialog, so it dismisses through this box.
         */
        val dialog = Ref.ObjectRef<BottomSheetDialog>()

        /**
         * Uses the first configured locale for month and day formatting, and falls back to the JVM
         * default when none is set.
         */
        val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        val monthFormatter = DateTimeFormatter.ofPattern(context.getString(R.string.vb_r2_tdy_cal_month_pattern), locale)
        val dayFormatter = DateTimeFormatter.ofPattern(context.getString(R.string.vb_r2_tdy_month_day_pattern), locale)
        val sep = context.getString(R.string.vb_r2_tdy_a11y_sep)

        val backToTodayLabel = context.getString(R.string.vb_r2_tdy_cal_back_today)
        /**
         * Reports `LocalDate.now()` at tap time rather than the `today` captured when the sheet
         * opened, so a sheet left open past midnight still jumps to the real current day.
         */
        val backToToday = VitaBridgeButtons.capsule(
            context,
            backToTodayLabel,
            VitaBridgeButtons.Tone.TONAL,
            28,
            12f,
            12,
            { onDateSelected(LocalDate.now()); dialog.element?.dismiss() },
            null,
            true,
        )
        /**
         * The title depends on the mode. "Back to today" is the only footer action.
         */
        val sheet = VitaBridgeBottomSheet.create(
            context = context,
            title = context.getString(
                if (mode == Mode.DAY) R.string.vb_r2_tdy_cal_title_day else R.string.vb_r2_tdy_cal_title_week
            ),
            primaryAction = backToToday,
        )
        dialog.element = sheet.dialog
        val body = sheet.body

        /**
         * Returns the outer card, which goes into the sheet body, and the inner container, which
         * receives the navigation row, the header, the grid and the legend.
         */
        val (calendarCard, cardContent) = VitaBridgeSurfaces.cardContainer(
            context,
            VitaBridgeSurfaces.Level.NESTED,
        )
        cardContent.setPadding(dp(10), dp(10), dp(10), dp(10))
        body.addView(calendarCard)

        // Month-navigation row.
        lateinit var gridBox: LinearLayout
        /**
         * Set at the `refresh@` assignment below. The arrow listeners can reference it before then
         * because they only run after `show` has finished assigning it.
         */
        val refreshMonth = Ref.ObjectRef<() -> Unit>()
        val prevLabel = context.getString(R.string.vb_r2_tdy_cal_prev_month)
        /**
         * Rotating the shared chevron by 180 degrees makes it point backwards. Backward navigation
         * has no lower bound.
         */
        val prev = monthNavButton(context, dp, prevLabel, 180f).also {
            it.setOnClickListener {
                displayedMonth.element = displayedMonth.element.minusMonths(1)
                refreshMonth.element()
            }
        }
        /**
         * A weight of 1 with zero width lets the title take all the space between the two 48dp
         * arrows.
         */
        val monthTitle = TextView(context).apply {
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            setTextColor(context.getColor(R.color.vb_ink))
            gravity = Gravity.CENTER
            includeFontPadding = false
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val nextLabel = context.getString(R.string.vb_r2_tdy_cal_next_month)
        /**
         * The next arrow keeps its unrotated chevron and is guarded twice: here against moving
         * past the current month, and in `renderGrid`, which disables it.
         */
        val next = monthNavButton(context, dp, nextLabel, 0f).also {
            it.setOnClickListener {
                val candidate = displayedMonth.element.plusMonths(1)
                // Ignores taps that would move past the current month, e.g. displaying this month
                // makes the candidate next month `isAfter(todayMonth)`, so nothing changes.
                if (candidate.isAfter(todayMonth)) return@setOnClickListener
                displayedMonth.element = candidate
                refreshMonth.element()
            }
        }
        val navRow = newHorizontalRow(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(8)
            }
            addView(prev)
            addView(monthTitle)
            addView(next)
        }
        cardContent.addView(navRow)

        // Weekday header (Mon..Sun).
        val headerRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(4)
            }
        }
        /**
         * The labels are in fixed Monday-first order, which matches the grid rows that
         * `renderGrid` starts on a Monday. Each label gets equal weight so it lines up with the
         * day cells.
         */
        for (labelRes in listOf(
            R.string.vb_r2_tdy_weekday_short_mon,
            R.string.vb_r2_tdy_weekday_short_tue,
            R.string.vb_r2_tdy_weekday_short_wed,
            R.string.vb_r2_tdy_weekday_short_thu,
            R.string.vb_r2_tdy_weekday_short_fri,
            R.string.vb_r2_tdy_weekday_short_sat,
            R.string.vb_r2_tdy_weekday_short_sun,
        )) {
            headerRow.addView(TextView(context).apply {
                text = context.getString(labelRes)
                textSize = 12f
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(context.getColor(R.color.vb_ink3))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
        }
        cardContent.addView(headerRow)

        /**
         * An empty container that `renderGrid` clears and refills with six week rows on every
         * repaint.
         */
        gridBox = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        cardContent.addView(gridBox)

        // Legend.
        val legendRow = newHorizontalRow(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            }
            val legendStepsLabel = context.getString(R.string.vb_r2_tdy_cal_legend_goal)
            addView(legendItem(context, R.color.vb_teal, legendStepsLabel, dp))
            val legendWorkoutLabel = context.getString(R.string.vb_r2_tdy_cal_legend_workout)
            addView(legendItem(context, R.color.vb_orange, legendWorkoutLabel, dp))
            val legendTodayLabel = context.getString(R.string.vb_r2_tdy_today)
            addView(legendItem(context, R.color.vb_today_pill_bg, legendTodayLabel, dp))
        }
        cardContent.addView(legendRow)

        /**
         * Cached months render at once and stop. Uncached months first render with empty data, so
         * dates appear without dots, and then load asynchronously and repaint when the data
         * arrives.
         */
        refreshMonth.element = refresh@{
            val cache = monthCache
            val target = displayedMonth.element
            val cached = cache[target]
            if (cached != null) {
                monthData.element = cached
                renderGrid(
                    monthTitle, monthFormatter, target, todayMonth, next, gridBox, selectedDate,
                    mode, context, today, cached, dp, sep, dayFormatter, onDateSelected, sheet.dialog,
                )
                return@refresh
            }
            val placeholder = MonthData(emptyMap())
            monthData.element = placeholder
            renderGrid(
                monthTitle, monthFormatter, target, todayMonth, next, gridBox, selectedDate,
                mode, context, today, placeholder, dp, sep, dayFormatter, onDateSelected, sheet.dialog,
            )
            // Runs in the caller's lifecycle scope, so the load is cancelled with that lifecycle
            // and `renderGrid` runs back on that scope's dispatcher after `loadMonthData` switches
            // to IO.
            scope.launch {
                val loaded = loadMonthData(context, target)
                // Stores into the map snapshotted at the start of this refresh, even when the user
                // has navigated away, so returning to that month later is served from the cache.
                // Empty data marks a failed load and is not stored, so the month loads again later.
                if (loaded.days.isNotEmpty()) cache[target] = loaded
                if (displayedMonth.element != target) {
                    // Keep the in-memory cache warm, but never let a slow query repaint a stale month.
                    return@launch
                }
                // When `monthCache` was swapped during the load, the result went into the old map.
                // Re-running the refresh looks the month up in the new map and loads again on a
                // miss.
                if (monthCache !== cache) {
                    refreshMonth.element()
                    return@launch
                }
                monthData.element = loaded
                renderGrid(
                    monthTitle, monthFormatter, target, todayMonth, next, gridBox, selectedDate,
                    mode, context, today, loaded, dp, sep, dayFormatter, onDateSelected, sheet.dialog,
                )
            }
        }

        /**
         * The sheet is shown before the first refresh. For an uncached month the grid is first
         * painted with empty data and then repainted when loading finishes.
         */
        sheet.show()
        refreshMonth.element()
    }

    /** 48dp month navigation button (shared by prev/next). */
    private fun monthNavButton(context: Context, dp: (Int) -> Int, label: String, rotationDeg: Float): FrameLayout {
        // A 48dp touch target wrapping a 30dp pill that holds a 14dp chevron. Only the outer frame
        // is clickable and carries the label.
        return FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
            isClickable = true
            isFocusable = true
            contentDescription = label
            VitaBridgeUi.applyRippleForeground(this, 99)
            // Makes accessibility services announce the frame as a button, because a plain
            // FrameLayout reports no button role.
            ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = Button::class.java.name
                }
            })
            val inner = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER)
                setBackgroundResource(R.drawable.vb_bg_pill_sunk)
                // Hidden from accessibility so that only the outer frame's label is read.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            val chevron = VitaBridgeUi.chevron(context).apply {
                setColorFilter(context.getColor(R.color.vb_ink))
                layoutParams = FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER)
            }
            if (rotationDeg != 0f) {
                chevron.rotation = rotationDeg
            }
            inner.addView(chevron)
            addView(inner)
        }
    }

    /**
     * Shared row builder for the navigation row and the legend; children are centred vertically.
     */
    private fun newHorizontalRow(context: Context): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

    /**
     * Re-paints the month title, disables the "next" arrow when on the current
     * month, and repaints the month grid with [data].
     */
    private fun renderGrid(
        monthTitle: TextView,
        monthFormatter: DateTimeFormatter,
        displayedMonth: YearMonth,
        todayMonth: YearMonth,
        next: FrameLayout,
        gridBox: LinearLayout,
        selectedDate: Ref.ObjectRef<LocalDate>,
        mode: Mode,
        context: Context,
        today: LocalDate,
        data: MonthData,
        dp: (Int) -> Int,
        sep: String,
        dayFormatter: DateTimeFormatter,
        onDateSelected: (LocalDate) -> Any?,
        dialog: BottomSheetDialog,
    ) {
        monthTitle.text = monthFormatter.format(displayedMonth)
        // True when showing the current month or later. The arrow then becomes disabled,
        // unfocusable and dimmed to 32% opacity.
        val atMaxMonth = !displayedMonth.isBefore(todayMonth)
        next.isEnabled = !atMaxMonth
        next.isClickable = !atMaxMonth
        next.isFocusable = !atMaxMonth
        next.alpha = if (atMaxMonth) 0.32f else 1.0f

        gridBox.removeAllViews()
        // The grid starts on the Monday on or before the 1st. For example, if the 1st is a
        // Wednesday, the first cell is the Monday two days earlier.
        val gridStart = displayedMonth.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Normalises the selected date to its Monday so a whole row can be matched in week mode.
        val selectedWeekStart = selectedDate.element.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Always six rows of seven days (42 cells), enough for any month from any starting
        // weekday. This keeps the sheet height the same across months.
        for (weekIdx in 0 until 6) {
            val weekStart = gridStart.plusWeeks(weekIdx.toLong())
            val isSelectedWeek = mode == Mode.WEEK && weekStart == selectedWeekStart
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                minimumHeight = dp(44)
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                if (isSelectedWeek) {
                    background = GradientDrawable().apply {
                        setShape(GradientDrawable.RECTANGLE)
                        cornerRadius = dp(12).toFloat()
                        setColor(context.getColor(R.color.vb_teal_tint))
                        // Alpha 114 of 255 gives about 45% opacity for the teal week highlight.
                        alpha = 114
                    }
                }
            }
            for (dayIdx in 0 until 7) {
                val day = weekStart.plusDays(dayIdx.toLong())
                val inMonth = YearMonth.from(day) == displayedMonth
                // Only future days are dimmed and made non-interactive. Days of adjacent months
                // that are not in the future stay tappable and are only drawn in a lighter ink.
                val isFuture = day.isAfter(today)
                val isToday = day == today
                val isSelected = day == selectedDate.element
                // Days outside the displayed month are never in `data`, because `loadMonthData`
                // covers only that month, so they never show dots.
                val info = data.days[day]

                val cell = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    minimumHeight = dp(44)
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    alpha = when {
                        isFuture -> 0.32f
                        else -> 1f
                    }
                    this.isSelected = isSelected
                    isEnabled = !isFuture
                    isClickable = !isFuture
                    isFocusable = !isFuture
                    // The spoken label joins the formatted date with "today" and "selected" where
                    // they apply, using the localised separator.
                    contentDescription = buildList {
                        add(dayFormatter.format(day))
                        if (isToday) add(context.getString(R.string.vb_r2_tdy_today))
                        if (isSelected) add(context.getString(R.string.vb_r2_tdy_selected))
                    }.joinToString(separator = sep)
                    if (!isFuture) {
                        setOnClickListener {
                            // Updates the shared selection before the callback and then closes the
                            // sheet.
                            selectedDate.element = day
                            onDateSelected(day)
                            dialog.dismiss()
                        }
                    }
                }
                val dayLabel = TextView(context).apply {
                    text = day.dayOfMonth.toString()
                    textSize = 13f
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    setPadding(0, dp(2), 0, dp(2))
                    // Today's filled circle takes precedence over the selection ring. When today
                    // is also selected, only the today styling shows.
                    when {
                        isToday -> {
                            background = circleFill(context, R.color.vb_today_pill_bg, null, 0)
                            setTextColor(context.getColor(R.color.vb_today_pill_day))
                            setTypeface(null, Typeface.BOLD)
                        }
                        isSelected -> {
                            // Ring of 1.5dp, at least one pixel wide.
                            val strokeWidth = (context.resources.displayMetrics.density * 1.5f).toInt().coerceAtLeast(1)
                            background = circleFill(context, R.color.vb_teal_tint, R.color.vb_teal_ink, strokeWidth)
                            setTextColor(context.getColor(R.color.vb_teal_ink))
                            setTypeface(null, Typeface.BOLD)
                        }
                        else -> {
                            setTextColor(
                                context.getColor(
                                    if (inMonth) R.color.vb_ink else R.color.vb_ink4
                                )
                            )
                            setTypeface(null, Typeface.NORMAL)
                        }
                    }
                    layoutParams = LinearLayout.LayoutParams(dp(28), dp(28))
                }
                cell.addView(dayLabel)

                val dots = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(2)
                    }
                }
                // A cell shows zero, one or two dots: teal when the goal was met, then orange when
                // at least one workout exists.
                if (info != null && info.goalMet) dots.addView(dotView(context, dp, R.color.vb_teal))
                if (info != null && info.hasWorkout) dots.addView(dotView(context, dp, R.color.vb_orange))
                cell.addView(dots)
                row.addView(cell)
            }
            gridBox.addView(row)
        }
    }

    private fun dotView(context: Context, dp: (Int) -> Int, colorRes: Int): View =
        View(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(4), dp(4))
            setBackgroundResource(R.drawable.vb_bg_dot)
            // `mutate` gives this view its own drawable state before tinting, so tinting one dot
            // does not recolour others loaded from the same resource.
            background?.mutate()?.setTint(context.getColor(colorRes))
        }

    /**
     * Oval fill, with a stroke added only when both a stroke colour and a positive width are
     * supplied.
     */
    private fun circleFill(context: Context, fillRes: Int, strokeRes: Int?, strokeWidth: Int): GradientDrawable =
        GradientDrawable().apply {
            setShape(GradientDrawable.OVAL)
            setColor(context.getColor(fillRes))
            if (strokeRes != null && strokeWidth > 0) {
                setStroke(strokeWidth, context.getColor(strokeRes))
            }
        }

    /**
     * A 6dp tinted dot with a 5dp gap, followed by the label. Equal weight spreads the items
     * across the row.
     */
    private fun legendItem(context: Context, dotColorRes: Int, text: String, dp: (Int) -> Int): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(6), dp(6)).apply { marginEnd = dp(5) }
                setBackgroundResource(R.drawable.vb_bg_dot)
                background?.mutate()?.setTint(context.getColor(dotColorRes))
            })
            addView(TextView(context).apply {
                this.text = text
                textSize = 12f
                includeFontPadding = false
                setTextColor(context.getColor(R.color.vb_ink3))
            })
        }

    /**
     * Loads per-day step / workout data for every day in [month] off the main
     * thread. Returns empty data when loading fails.
     */
    private suspend fun loadMonthData(context: Context, month: YearMonth): MonthData =
        try {
            // All database and Health Connect work runs on the IO dispatcher. Any failure except
            // cancellation yields empty data, which the caller does not cache.
            withContext(Dispatchers.IO) {
                // A stored goal of zero or less falls back to 8000 steps.
                val stepGoal = ActivityUser().stepsGoal.takeIf { it > 0 } ?: 8000
                val devices = GBApplication.app().deviceManagerInstance.devices
                // Only devices whose coordinator reports step counting contribute to daily totals.
                // With none, no day can meet the goal.
                val stepDevices = devices.filter { it.deviceCoordinator.supportsStepCounter(it) }
                val zone = ZoneId.systemDefault()
                val monthStartMillis = month.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
                // The month runs from local midnight on the 1st to the last millisecond of the
                // last day. Both bounds are inclusive in the summary query below.
                val monthEndMillis = month.atEndOfMonth().atTime(LocalTime.MAX).atZone(zone).toInstant().toEpochMilli()
                val today = LocalDate.now()
                val workoutByDay = LinkedHashMap<LocalDate, Int>()
                // Start times of database workouts, kept so that Health Connect sessions can be
                // checked against them for duplicates.
                val recordedWorkoutStarts = mutableListOf<Long>()

                // Maps each day to its step total summed across step-counting devices. Days after
                // today are never entered.
                val modernRateByDay = LinkedHashMap<LocalDate, Int>()
                // `use` closes the read-only database handle once both the workout query and the
                // step totals are read.
                GBApplication.acquireDbReadOnly().use { handler ->
                    val summaryDao = handler.daoSession.baseActivitySummaryDao
                    val rows = summaryDao.queryBuilder()
                        .where(
                            BaseActivitySummaryDao.Properties.StartTime.ge(Date(monthStartMillis)),
                            BaseActivitySummaryDao.Properties.StartTime.le(Date(monthEndMillis)),
                        )
                        .list()
                    // Rows without a start time are skipped. Each remaining row adds one workout
                    // to its local start date.
                    rows.forEach { summ ->
                        val start = summ.startTime ?: return@forEach
                        val startMs = start.time
                        recordedWorkoutStarts.add(startMs)
                        val zonedDate = Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate()
                        workoutByDay[zonedDate] = (workoutByDay[zonedDate] ?: 0) + 1
                    }

                    if (stepGoal > 0 && stepDevices.isNotEmpty()) {
                        // Stops at today because later days of the current month have no data.
                        // Those days then default to 0 steps.
                        for (dom in 1..month.lengthOfMonth()) {
                            val day = month.atDay(dom)
                            if (day.isAfter(today)) break
                            // The end of each day is passed as a Calendar at its last millisecond,
                            // and the per-device step totals for it are added together.
                            val end = Calendar.getInstance()
                            end.setTimeInMillis(day.atTime(LocalTime.MAX).atZone(zone).toInstant().toEpochMilli())
                            var steps = 0
                            for (device in stepDevices) {
                                steps += DailyTotals.getDailyTotalsForDevice(end, handler, device).steps.toInt()
                            }
                            modernRateByDay[day] = steps
                        }
                    }
                }
                val healthConnectWorkoutStarts = withContext(Dispatchers.IO) {
                    try {
                        // With no client, with missing read permission for exercise sessions, or
                        // on any non-cancellation error, Health Connect contributes nothing and
                        // the database counts stand.
                        val client = healthConnectInit(context) ?: return@withContext emptyList<Long>()
                        val permissionTypes = setOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class))
                        val granted = client.permissionController.getGrantedPermissions()
                        if (permissionTypes.all { it in granted }) {
                            val filter = TimeRangeFilter.between(
                                Instant.ofEpochMilli(monthStartMillis),
                                Instant.ofEpochMilli(monthEndMillis),
                            )
                            val starts = ArrayList<Long>()
                            var pageToken: String? = null
                            // Pages through the results until no non-blank page token remains.
                            // `ensureActive` before each request stops paging promptly if the
                            // coroutine is cancelled.
                            do {
                                ensureActive()
                                val response = client.readRecords(
                                    ReadRecordsRequest(ExerciseSessionRecord::class, timeRangeFilter = filter, pageToken = pageToken)
                                )
                                starts.addAll(response.records.map { record -> record.startTime.toEpochMilli() })
                                pageToken = response.pageToken
                            } while (!pageToken.isNullOrBlank())
                            starts
                        } else {
                            emptyList<Long>()
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        emptyList<Long>()
                    }
                }

                // Health Connect sessions starting within 15 minutes of a known workout count as duplicates.
                val mergedWorkoutByDay = LinkedHashMap(workoutByDay)
                // Each accepted Health Connect start is added to this list, so later sessions are
                // also checked against earlier accepted ones.
                val uniqueWorkoutStarts = recordedWorkoutStarts.toMutableList()
                for (startMs in healthConnectWorkoutStarts) {
                    // The window is 15 × 60 × 1000 = 900000 ms either side. For example, with a
                    // database workout at 10:00, a session at 10:10 is dropped, one at 10:20 is
                    // counted, and a further one at 10:30 is then dropped against 10:20.
                    val isDuplicate = uniqueWorkoutStarts.any { Math.abs(it - startMs) <= 15 * 60 * 1000L }
                    if (isDuplicate) continue
                    uniqueWorkoutStarts.add(startMs)
                    val zonedDate = Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate()
                    mergedWorkoutByDay[zonedDate] = (mergedWorkoutByDay[zonedDate] ?: 0) + 1
                }

                // Every day of the month gets an entry, even with 0 steps and no workouts. A day
                // meets the goal when its summed steps are at least the goal.
                val days = (1..month.lengthOfMonth()).map { dom ->
                    val day = month.atDay(dom)
                    val steps = modernRateByDay[day] ?: 0
                    val workoutCount = mergedWorkoutByDay[day] ?: 0
                    DayInfo(
                        date = day,
                        steps = steps,
                        workoutCount = workoutCount,
                        goalMet = stepGoal > 0 && steps >= stepGoal,
                        hasWorkout = workoutCount > 0,
                    )
                }.associateBy { it.date }
                MonthData(days)
            }
        } catch (e: CancellationException) {
            // Rethrows cancellation so that a cancelled load does not become empty data, which the
            // caller would otherwise treat as a failed load.
            throw e
        } catch (e: Exception) {
            MonthData(emptyMap())
        }

}
