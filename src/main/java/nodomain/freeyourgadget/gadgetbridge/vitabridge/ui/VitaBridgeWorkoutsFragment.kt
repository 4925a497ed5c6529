/*
 * The Workouts tab: one week of workouts from the local database, imported GPX/FIT files and
 * Health Connect, merged by the assembler and cached per week. The week card shows the week's
 * totals and a bar per day and turns the weeks by its arrows, a swipe or the calendar sheet; the
 * list below groups the workouts by day and can be narrowed by category and searched. The import
 * sheet picks files or sets up an inbox folder that is scanned whenever the tab resumes. A tap on
 * a workout opens its detail screen.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics.WorkoutStatisticsActivity
import nodomain.freeyourgadget.gadgetbridge.databinding.FragmentVbWorkoutsBinding
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssembledWorkoutsResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WeeklyDayBar
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WeeklyWorkoutStats
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.vitabridge.R

/**
 * Its fields are public vars because the helper callbacks (VitaBridgeWorkoutsAction,
 * VitaBridgeWorkoutsFilterChange and the click listeners) read and change them directly. A
 * category or search change re-renders lastResult without a reload, and a week change reloads
 * through the cache.
 */
class VitaBridgeWorkoutsFragment : Fragment(), VitaBridgeScrollableTab {
    /**
     * Non-null only between onCreateView and onDestroyView. Every render and load step reads it
     * again and returns early when it is null, so a load that finishes after the view is gone
     * draws nothing.
     */
    var _binding: FragmentVbWorkoutsBinding? = null
    var searchBarHandle: VitaBridgeSearchBar.Handle? = null
    /**
     * An empty string means no text filter. It is lowercased only at render time, so it can be
     * stored as typed.
     */
    var searchQuery = ""
    /**
     * Holds the last successfully loaded week. A failed load leaves it unchanged, so the previous
     * list stays on screen.
     */
    var lastResult: AssembledWorkoutsResult? = null
    /**
     * Null means all categories; any other value keeps only workouts of exactly that category.
     */
    var selectedCategory: WorkoutCategory? = null
    /**
     * Any day of the shown week. renderEmpty compares its Monday with the current Monday to decide
     * whether to offer a jump back to this week.
     */
    var weekReferenceDate: LocalDate = LocalDate.now()
    var importJob: Job? = null
    /**
     * At most one load runs at a time. Each new load cancels the previous one, so a slower older
     * load is cancelled rather than left to finish after a newer one.
     */
    private var loadJob: Job? = null
    /**
     * At most one snackbar exists. updateFilterSnackbar changes its text in place instead of
     * stacking new ones.
     */
    private var filterSnackbar: Snackbar? = null

    /** The header view of each day in the list, for scrolling to a day. */
    val dayHeaderViews = HashMap<LocalDate, View>()

    /**
     * Both launchers are registered as property initializers, which is early enough in the
     * fragment's life for registerForActivityResult. Each forwards its result to
     * VitaBridgeWorkoutsPickerResult with its own selector byte, 0 for picked files and 1 for a
     * picked folder.
     */
    val openDocumentsLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        VitaBridgeWorkoutsPickerResult(this, 0).onActivityResult(uris)
    }
    val openTreeLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        VitaBridgeWorkoutsPickerResult(this, 1).onActivityResult(uri)
    }

    /**
     * Each clickable control gets a VitaBridgeWorkoutsClickListener with its own selector byte: 1
     * for previous week, 2 for next week, 0 for the week label and 4 for the filter pill.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentVbWorkoutsBinding.inflate(inflater, container, false)
        _binding = b
        val root = b.rootView
        root.findViewById<View>(R.id.vb_wk_btn_prev_week).setOnClickListener(VitaBridgeWorkoutsClickListener(this, 1))
        b.vbWkBtnNextWeek.setOnClickListener(VitaBridgeWorkoutsClickListener(this, 2))
        root.findViewById<View>(R.id.vb_wk_week_label_frame).setOnClickListener(VitaBridgeWorkoutsClickListener(this, 0))
        b.vbWorkoutsFilterPill.setOnClickListener(VitaBridgeWorkoutsClickListener(this, 4))
        b.vbWkStatCountCell.setOnClickListener {
            startActivity(Intent(requireContext(), WorkoutStatisticsActivity::class.java))
        }
        // A swipe on the week card passes its week delta straight to shiftWeek.
        root.findViewById<VitaBridgeWorkoutWeekCard>(R.id.vb_wk_stats_card).onWeekSwipe = { delta -> shiftWeek(delta) }
        root.findViewById<View>(R.id.vb_workouts_import).setOnClickListener { VitaBridgeWorkoutsAction(this, 1).invoke() }
        val search = VitaBridgeSearchBar.create(requireContext(), getString(R.string.vb_workouts_search_hint))
        // Every text change goes to VitaBridgeWorkoutsFilterChange branch 0, which stores the
        // query and re-renders the cached week.
        search.onQueryChanged(VitaBridgeWorkoutsFilterChange(this, 0))
        // Kept so that VitaBridgeWorkoutsAction branch 0 can clear the field's text; it is reset
        // to null in onDestroyView.
        searchBarHandle = search
        root.findViewById<ViewGroup>(R.id.vb_workouts_search_close).addView(search.card)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Launched on the view's lifecycle scope, so the observer stops when the view is destroyed
        // and starts again with a new view.
        viewLifecycleOwner.lifecycleScope.launch { observeWorkoutInvalidations() }
        // The first load runs here, after the binding exists, so the progress indicator and the
        // list can be drawn.
        reloadData()
    }

    override fun onResume() {
        super.onResume()
        // The statistics screen opens the tab on one sport's category.
        activity?.intent?.let { intent ->
            intent.getStringExtra(EXTRA_CATEGORY)?.let { name ->
                intent.removeExtra(EXTRA_CATEGORY)
                // The extra is removed before it is applied, so the category is set once and not
                // again on every later resume. valueOf throws for a name that is not a
                // WorkoutCategory constant.
                selectCategory(WorkoutCategory.valueOf(name))
            }
        }
        // An unforced scan without a toast, so frequent resumes stay within the scan's rate limit
        // and stay silent.
        triggerInboxAutoScan(force = false, showToast = false)
    }

    override fun onDestroyView() {
        // The snackbar and the day headers belong to the view being destroyed, so they are
        // released before the binding is set to null.
        dismissFilterSnackbar()
        dayHeaderViews.clear()
        searchBarHandle = null
        _binding = null
        super.onDestroyView()
    }

    /**
     * Reselecting the tab scrolls the list back to the top, if a view exists.
     */
    override fun onVitaBridgeTabReselected() {
        _binding?.vbWorkoutsScroll?.smoothScrollTo(0, 0)
    }

    fun categoryLabel(category: WorkoutCategory): String =
        VitaBridgeWorkoutAssembler.categoryDisplayTitle(category, requireContext())

    /**
     * The delta is not clamped here: shiftWeek(-1) moves the reference date back seven days and
     * shiftWeek(2) moves it forward fourteen. The change goes through
     * VitaBridgeWorkoutsFilterChange branch 1, which sets the date, dismisses the snackbar and
     * reloads.
     */
    fun shiftWeek(weeks: Long) {
        VitaBridgeWorkoutsFilterChange(this, 1).invoke(weekReferenceDate.plusWeeks(weeks))
    }

    /**
     * Only the cached result is re-rendered, so changing the category never reloads data. When
     * nothing is loaded yet, the choice applies to the next render.
     */
    fun selectCategory(category: WorkoutCategory?) {
        selectedCategory = category
        lastResult?.let { renderWorkoutList(it) }
    }

    fun dismissFilterSnackbar() {
        // Safe to call when no snackbar is shown, because of the null-safe call and the reset to
        // null.
        filterSnackbar?.dismiss()
        filterSnackbar = null
    }

    /** Loads the shown week (from the cache when it is fresh) and draws it. */
    fun reloadData() {
        // Returns at once when the fragment is not attached to a context.
        val context = context ?: return
        _binding?.vbWorkoutsProgress?.visibility = View.VISIBLE
        // A cancelled load never reaches the line that hides the progress indicator, but the new
        // load started here hides it when it finishes.
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val result = try {
                VitaBridgeWorkoutCache.load(context, weekReferenceDate)
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a cancelled load stops instead of being treated as
                // a failed one.
                throw e
            } catch (e: Exception) {
                // Any other failure becomes null: the indicator is hidden and the previously drawn
                // week stays.
                null
            }
            _binding?.vbWorkoutsProgress?.visibility = View.GONE
            if (result != null) {
                lastResult = result
                renderWorkoutList(result)
            }
        }
    }

    /** Reloads the week and scrolls to [day]'s header once the list is drawn. */
    fun renderWorkoutListRows(day: LocalDate) {
        // Works like reloadData but shows no progress indicator. runCatching also catches
        // cancellation, so a cancelled or failed load simply returns.
        val context = context ?: return
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching { VitaBridgeWorkoutCache.load(context, weekReferenceDate) }.getOrNull() ?: return@launch
            lastResult = result
            renderWorkoutList(result)
            val b = _binding ?: return@launch
            // The header is looked up only after renderWorkoutList has rebuilt dayHeaderViews. A
            // day with no workouts left after filtering has no header, and then nothing scrolls.
            val header = dayHeaderViews[day] ?: return@launch
            // The scroll waits for a layout pass, because a freshly added header has no position
            // until it is laid out.
            header.addOnLayoutChangeListener(VitaBridgeWorkoutsScrollLayoutListener(header, b.vbWorkoutsScroll, day, b, this@VitaBridgeWorkoutsFragment))
        }
    }

    /** Scans the inbox folder; a forced scan ignores the once-a-minute limit. */
    fun triggerInboxAutoScan(force: Boolean, showToast: Boolean) {
        val context = context ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // The context is captured before launching, so the suspending overload does not depend
            // on the fragment staying attached.
            triggerInboxAutoScan(context, force, this@VitaBridgeWorkoutsFragment, showToast, VitaBridgePrefs(context))
        }
    }

    /** Runs row [index] of the inbox folder's action list. */
    fun onInboxFolderAction(index: Int, hasReadPermission: Boolean) {
        // Without read permission the list has no scan row, so the index is shifted by one. With
        // permission 0 scans, 1 picks a folder and 2 removes the folder; without permission 0
        // picks a folder and 1 removes it. Other values do nothing.
        when (if (hasReadPermission) index else index + 1) {
            0 -> triggerInboxAutoScan(force = true, showToast = true)
            // Passing null gives the folder picker no starting location.
            1 -> openTreeLauncher.launch(null)
            2 -> {
                val context = requireContext()
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                // A failure to release the permission is ignored, and the preferences are cleared
                // anyway.
                prefs.getString("vitabridge_workout_inbox_tree_uri", null)?.let { uri ->
                    runCatching { context.contentResolver.releasePersistableUriPermission(Uri.parse(uri), 1) }
                }
                // These are the same keys that VitaBridgeWorkoutsAction branch 1 reads, so the
                // next import sheet shows the setup row again.
                prefs.edit {
                    remove("vitabridge_workout_inbox_tree_uri")
                    remove("vitabridge_workout_inbox_display_name")
                }
            }
        }
    }

    fun renderWorkoutList(result: AssembledWorkoutsResult) {
        val b = _binding ?: return
        val context = requireContext()
        renderWeek(b, result.weeklyStats)
        b.vbWorkoutsFilterText.text = selectedCategory?.let(::categoryLabel) ?: getString(R.string.vb_workouts_filter_all)
        b.vbWorkoutsFilterChevron.setColorFilter(context.getColor(if (selectedCategory != null) R.color.vb_teal_ink else R.color.vb_ink3))
        val stats = result.weeklyStats
        // The query and both fields are lowercased with the same locale, so "Run" matches a title
        // containing "run".
        val query = searchQuery.lowercase(Locale.getDefault())
        // All three conditions must hold. The week range is inclusive at both ends, the category
        // test is skipped when none is selected, and the text test matches either the title or the
        // source label.
        val workouts = result.workouts.filter { workout ->
            dayOf(workout) in stats.weekStart..stats.weekEnd &&
                (selectedCategory == null || workout.category == selectedCategory) &&
                (query.isEmpty() || workout.title.lowercase(Locale.getDefault()).contains(query) ||
                    workout.sourceLabel.lowercase(Locale.getDefault()).contains(query))
        }
        updateFilterSnackbar(b)
        val list = b.vbWorkoutsListContainer
        list.removeAllViews()
        // Cleared before the rebuild so no header from an earlier render is left for
        // renderWorkoutListRows to scroll to.
        dayHeaderViews.clear()
        b.vbWorkoutsListTitle.text = getString(R.string.vb_workouts_list_title, workouts.size)
        b.vbWorkoutsEmptyContainer.visibility = if (workouts.isEmpty()) View.VISIBLE else View.GONE
        if (workouts.isEmpty()) renderEmpty(b, result)
        val dayFormat = DateTimeFormatter.ofPattern("EEEE, d MMM", Locale.getDefault())
        // Days are sorted newest first. Within a day, groupBy keeps the order of result.workouts.
        for ((day, dayWorkouts) in workouts.groupBy(::dayOf).toSortedMap(reverseOrder())) {
            val header = VitaBridgeDialogs.label(context, day.format(dayFormat), 13f, R.color.vb_ink2, true).apply {
                setPadding(context.dp(4), context.dp(12), 0, context.dp(6))
            }
            dayHeaderViews[day] = header
            list.addView(header)
            for (workout in dayWorkouts) list.addView(workoutRow(context, workout))
        }
    }

    private fun renderWeek(b: FragmentVbWorkoutsBinding, stats: WeeklyWorkoutStats) {
        val context = requireContext()
        val format = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())
        // The label reads as this week only when the week starts on the current Monday; otherwise
        // it shows the start and end dates.
        b.vbWkWeekLabel.text = if (stats.weekStart == thisMonday()) {
            getString(R.string.vb_workouts_this_week)
        } else {
            "${stats.weekStart.format(format)} – ${stats.weekEnd.format(format)}"
        }
        // The next-week button is enabled only for weeks that start before the current Monday, and
        // it is dimmed to 0.3 alpha when disabled.
        b.vbWkBtnNextWeek.isEnabled = stats.weekStart.isBefore(thisMonday())
        b.vbWkBtnNextWeek.alpha = if (b.vbWkBtnNextWeek.isEnabled) 1f else 0.3f
        b.vbWkStatCount.text = stats.sessionCount.toString()
        b.vbWkStatDuration.text = formatDuration(context, stats.totalMinutes)
        b.vbWkStatKcal.text = stats.totalCaloriesKcal.toString()
        b.vbWkStatDist.text = String.format(Locale.getDefault(), "%.1f", stats.totalDistanceKm)
        b.vbWkStatDistLabel.text = getString(R.string.vb_workouts_stat_km)
        val bars = b.vbWkBarsRow
        bars.removeAllViews()
        // Only WeeklyDayBar elements are kept; any other element of dailyBars is skipped.
        val days = stats.dailyBars.filterIsInstance<WeeklyDayBar>()
        // The longest day is at least 1, so the height formula never divides by zero, even for a
        // week with no minutes at all.
        val longest = days.maxOfOrNull { it.durationMinutes }?.coerceAtLeast(1) ?: 1
        for (day in days) {
            val column = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            // The multiplication runs before the integer division. With a longest day of 60
            // minutes, a 30-minute day gets 8 + 48*30/60 = 32 dp, the longest day gets 56 dp, and
            // an empty day gets a 3 dp stub.
            val height = if (day.durationMinutes == 0) context.dp(3) else context.dp(8 + 48 * day.durationMinutes / longest)
            column.addView(View(context).apply {
                setBackgroundColor(context.getColor(if (day.durationMinutes == 0) R.color.vb_sunk else categoryColor(day.dominantCategory)))
            }, LinearLayout.LayoutParams(context.dp(14), height).apply { gravity = Gravity.CENTER_HORIZONTAL })
            column.addView(VitaBridgeDialogs.label(context, day.dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW, Locale.getDefault()), 11f, R.color.vb_ink3, false).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            // A width of 0 with weight 1 gives every day column an equal share of the row.
            bars.addView(column, LinearLayout.LayoutParams(0, context.dp(72), 1f))
        }
    }

    private fun renderEmpty(b: FragmentVbWorkoutsBinding, result: AssembledWorkoutsResult) {
        val context = requireContext()
        // The list counts as filtered when a category is chosen or the query is non-empty; that
        // choice sets the title and which actions are offered.
        val filtered = selectedCategory != null || searchQuery.isNotEmpty()
        b.vbWorkoutsEmptyTitle.text = getString(if (filtered) R.string.vb_workouts_empty_filtered_title else R.string.vb_workouts_empty_title)
        // The Health Connect hint replaces the general text only when the list is unfiltered and
        // exercise sessions cannot be read.
        b.vbWorkoutsEmpty.text = getString(
            if (!filtered && !result.canReadExerciseSessions) R.string.vb_workouts_empty_hc else R.string.vb_workouts_empty_text,
        )
        val actions = b.vbWorkoutsEmptyActions
        actions.removeAllViews()
        // Adds one pill-shaped clickable label to the empty state's action row.
        fun action(label: Int, onClick: () -> Unit) {
            actions.addView(VitaBridgeDialogs.label(context, getString(label), 13f, R.color.vb_teal_ink, true).apply {
                setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
                setPadding(context.dp(12), context.dp(6), context.dp(12), context.dp(6))
                setOnClickListener { onClick() }
            }, ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, context.dp(8), context.dp(8), 0)
            })
        }
        if (filtered) {
            action(R.string.vb_workouts_filter_clear) {
                // The search is cleared first, then the category. Each step re-renders the cached
                // result, and the second render draws the fully unfiltered list.
                VitaBridgeWorkoutsAction(this, 0).invoke()
                VitaBridgeWorkoutsAction(this, 2).invoke()
            }
            return
        }
        action(R.string.vb_import_pick_files_title) { VitaBridgeWorkoutsAction(this, 1).invoke() }
        // With no devices the button opens a screen through VitaBridgeWorkoutsOpenScreen; with
        // devices, VitaBridgeWorkoutsAction byte 3 takes its navigation branch to VitaBridge tab
        // 2.
        if (GBApplication.app().deviceManager.devices.isEmpty()) {
            action(R.string.vb_workouts_add_device, VitaBridgeWorkoutsOpenScreen(this, context, 0))
        } else {
            action(R.string.vb_workouts_devices, VitaBridgeWorkoutsAction(this, 3))
        }
        if (!result.canReadExerciseSessions) {
            action(R.string.vb_workouts_health_connect, VitaBridgeWorkoutsOpenScreen(this, context, 1))
        }
        // The reference date is normalised to its Monday first, so any day of the current week
        // counts as being on this week.
        if (weekReferenceDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) != thisMonday()) {
            action(R.string.vb_workouts_this_week) { VitaBridgeWorkoutsClickListener(this, 3).onClick(null) }
        }
    }

    private fun updateFilterSnackbar(b: FragmentVbWorkoutsBinding) {
        val category = selectedCategory
        // Without a category there is no snackbar, so one left from an earlier filter is
        // dismissed.
        if (category == null) {
            dismissFilterSnackbar()
            return
        }
        filterSnackbar?.let {
            it.setText(getString(R.string.vb_workouts_filter_active, categoryLabel(category)))
            return
        }
        // The snackbar is indefinite, so it stays until the category is cleared through its action
        // or another path.
        filterSnackbar = Snackbar.make(b.rootView, getString(R.string.vb_workouts_filter_active, categoryLabel(category)), Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.vb_workouts_filter_clear) { VitaBridgeWorkoutsAction(this, 2).invoke() }
            .also { it.show() }
    }

    private fun workoutRow(context: Context, workout: UnifiedWorkout): View {
        val card = VitaBridgeSurfaces.card(context, VitaBridgeSurfaces.Level.SURFACE, 14)
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
        }
        row.addView(ImageView(context).apply {
            setImageResource(categoryIcon(workout.category))
            setColorFilter(context.getColor(categoryColor(workout.category)))
        }, LinearLayout.LayoutParams(context.dp(32), context.dp(32)).apply { marginEnd = context.dp(12) })
        val text = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        text.addView(VitaBridgeDialogs.label(context, workout.title, 15f, R.color.vb_ink, true))
        val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault())
        val start = Instant.ofEpochMilli(workout.startTimeMs).atZone(ZoneId.systemDefault())
        // listOfNotNull drops missing values. Distance and calories appear only when positive,
        // heart rate whenever present, and the parts are joined with " · ".
        val metrics = listOfNotNull(
            start.format(time),
            formatDuration(context, workout.durationMinutes),
            workout.distanceMeters?.takeIf { it > 0 }?.let { formatKm(context, it) },
            workout.activeCaloriesKcal?.takeIf { it > 0 }?.let { getString(R.string.vb_workouts_kcal, it) },
            workout.avgHeartRate?.let { getString(R.string.vb_workouts_bpm, it) },
        )
        text.addView(VitaBridgeDialogs.label(context, metrics.joinToString(" · "), 13f, R.color.vb_ink2, false))
        // The source count is shown only when more than one source was merged into the workout.
        val source = if (workout.mergedSourceCount > 1) {
            getString(R.string.vb_workouts_sources, workout.sourceLabel, workout.mergedSourceCount)
        } else {
            workout.sourceLabel
        }
        text.addView(VitaBridgeDialogs.label(context, source, 12f, R.color.vb_ink3, false))
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(row)
        card.applyRippleForeground(14)
        card.setOnClickListener {
            // createIntent stores the workout under the extra key that the detail screen reads
            // back.
            startActivity(VitaBridgeWorkoutDetailActivity.createIntent(context, workout))
        }
        card.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = context.dp(8) }
        return card
    }

    /**
     * Uses the device's time zone, so a workout near midnight falls on the local calendar day.
     */
    private fun dayOf(workout: UnifiedWorkout): LocalDate =
        Instant.ofEpochMilli(workout.startTimeMs).atZone(ZoneId.systemDefault()).toLocalDate()

    /**
     * This is the Monday on or before today; on a Monday it is today.
     */
    private fun thisMonday(): LocalDate = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    companion object {
        /** Extra of the main screen's intent: the name of the category to show. */
        const val EXTRA_CATEGORY = "vitabridge_workout_category"

        /** The name the document provider gives [uri], or its last path segment. */
        fun resolvePickedFileName(context: Context, uri: Uri): String? =
            runCatching {
                // A blank display name counts as missing, and any query failure becomes null
                // through runCatching. In both cases the last path segment is used after its last
                // '/', so "folder/run.gpx" gives "run.gpx".
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0)?.takeIf { it.isNotBlank() } else null
                }
            }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }

        // A duration of 125 minutes gives 2 hours and 5 minutes through the hours-and-minutes
        // string; 45 gives the minutes-only string; 60 gives 1 hour and 0 minutes.
        fun formatDuration(context: Context, minutes: Int): String =
            if (minutes >= 60) context.getString(R.string.vb_workouts_hours_minutes, minutes / 60, minutes % 60)
            else context.getString(R.string.vb_workouts_minutes, minutes)

        // Meters are turned into kilometers before formatting, so 5230 meters are passed as 5.23.
        fun formatKm(context: Context, meters: Double): String = context.getString(R.string.vb_workouts_km, meters / 1000.0)

        // Null and any category not listed get the generic icon.
        fun categoryIcon(category: WorkoutCategory?): Int = when (category) {
            WorkoutCategory.RUNNING -> R.drawable.ic_activity_running
            WorkoutCategory.CYCLING -> R.drawable.ic_activity_biking
            WorkoutCategory.WALKING -> R.drawable.ic_activity_walking
            WorkoutCategory.SWIMMING -> R.drawable.ic_activity_swimming
            WorkoutCategory.STRENGTH -> R.drawable.ic_activity_strength
            else -> R.drawable.ic_activity_unknown
        }

        // These colors are used for both the row icons and the week bars. Null and any category
        // not listed get teal.
        fun categoryColor(category: WorkoutCategory?): Int = when (category) {
            WorkoutCategory.RUNNING -> R.color.vb_coral
            WorkoutCategory.CYCLING -> R.color.vb_sky
            WorkoutCategory.WALKING -> R.color.vb_leaf
            WorkoutCategory.SWIMMING -> R.color.vb_distance
            WorkoutCategory.STRENGTH -> R.color.vb_violet
            else -> R.color.vb_teal
        }
    }
}
