/*
 * Shows the cards for a selected day, keeping that day and the last rendered snapshot as fragment
 * state. Loads run in the view lifecycle scope: the snapshot is read on the IO dispatcher and
 * rendered on the main thread. After suspending, each coroutine checks the shared state again
 * before applying its result. InlineLiveHrHolder groups a live heart-rate card's views with its
 * device, mode and idle display values.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.card.MaterialCardView

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.RealtimeHeartRateMode
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummaryDao
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample
import nodomain.freeyourgadget.gadgetbridge.vitabridge.DeviceTransport
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController.LiveHrState
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.vitabridge.databinding.VitaBridgeTodayBinding

/**
 * Home view showing the cards for the selected day.
 */
class VitaBridgeTodayFragment : VitaBridgeCardBlockFragment() {
    /** Views and idle state of an inline live heart-rate card bound to a device. */
    internal data class InlineLiveHrHolder(
        val card: MaterialCardView,
        val lampView: VitaBridgeStatusLampView?,
        val valueView: TextView,
        val subtitleView: TextView,
        val barView: VitaBridgeSegmentedBarView,
        val pillLabel: TextView,
        val device: GBDevice,
        val mode: RealtimeHeartRateMode,
        val idleLampKind: VitaBridgeStatusLampView.Kind,
        val idleLampText: String?,
        val idleValue: CharSequence,
        val idleSubtitle: String,
        val snapshot: TodaySnapshot
    )

    /**
     * Last rendered snapshot. A new load is compared with it to skip a redundant render, and it is
     * cleared when a foreground load fails.
     */
    internal var snapshot: TodaySnapshot? = null
    internal var selectedDate: LocalDate = LocalDate.now()
    /**
     * Null while no view exists. Its identity is compared after a load to tell whether the view
     * was recreated meanwhile.
     */
    internal var _binding: VitaBridgeTodayBinding? = null

    /**
     * Stores a default Today preset on first use: GYM when there is recent gym or strength
     * activity, WALKER otherwise. Re-renders the hint and the current day's cards afterwards.
     */
    private fun ensurePresetInitialized(ctx: Context, prefs: VitaBridgePrefs) {
        // Tied to the view lifecycle, so the checks and the write are cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val gymActivity = hasRecentGymActivity()
            val strengthWorkout = hasRecentStrengthWorkout(ctx)
            val preset = if (!gymActivity && !strengthWorkout) {
                VitaBridgeTodayLayoutEngine.TodayPreset.WALKER
            } else {
                VitaBridgeTodayLayoutEngine.TodayPreset.GYM
            }
            // Checked only after both suspending checks, so a preset stored in the meantime is
            // kept. An empty stored value means no preset yet.
            if (prefs.prefs.getString("vitabridge_today_preset", "").orEmpty().isEmpty()) {
                prefs.prefs.edit {
                    putString("vitabridge_today_preset", VitaBridgeTodayLayoutEngine.prefValue(preset))
                }
                renderHint()
                // Re-renders only when the held snapshot belongs to the currently selected day.
                snapshot?.takeIf { it.day == selectedDate }?.let { renderCards(it) }
            }
        }
    }

    /**
     * Loads the selected day's snapshot off the main thread. The result is dropped if the user
     * moved to another day or the view was recreated meanwhile; a failed load shows an
     * error card with a retry action when [loadingDate] is set.
     */
    internal fun refreshSnapshot(loadingDate: Boolean, forceRefresh: Boolean = false) {
        val binding = _binding ?: return
        // Captured before launching so the check after the load can see whether the user switched
        // days.
        val day = selectedDate
        val context = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = try {
                withContext(Dispatchers.IO) { loadTodaySnapshot(context, day, forceRefresh) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Example: a load for 3 May is still running when the user switches to 4 May, so day
            // differs from selectedDate and the result is discarded.
            if (day == selectedDate && _binding === binding) {
                if (loaded != null) {
                    if (loaded != snapshot) {
                        snapshot = loaded
                        renderCards(loaded)
                    }
                    // Neighbouring days are prefetched only after a successful load.
                    scheduleAdjacentPrefetch(day)
                } else if (loadingDate) {
                    snapshot = null
                    binding.cardsContainer.removeAllViews()
                    val message = getString(R.string.vb_today_empty_load_error)
                    val retry: Pair<String, () -> Unit> = getString(R.string.vb_today_empty_retry) to {
                        refreshSnapshot(loadingDate = true, forceRefresh = true)
                    }
                    val cardContext = requireContext()
                    // Wraps each action so a tap after the view is gone does nothing.
                    val actions = arrayOf(retry).map { (label, action) ->
                        label to { if (_binding != null) action() }
                    }.toTypedArray()
                    binding.cardsContainer.addView(
                        VitaBridgeDialogs.buildEmptyStateCard(cardContext, message, "", *actions)
                    )
                }
                // Runs for every result that is still current, including a failed background
                // refresh, so the loading state is always cleared.
                binding.loadingIndicator.visibility = View.GONE
                binding.cardsContainer.alpha = 1f
                binding.cardsContainer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            }
        }
    }

    /** Opens another app screen and reloads the day when the user comes back. */
    internal val requestHealthConnect: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            VitaBridgeTodayFragmentAction(this, 3).invoke()
        }

    internal val liveHrHandler = Handler(Looper.getMainLooper())
    internal val liveHrController = VitaBridgeLiveHeartRateController(
        { System.currentTimeMillis() },
        // Realtime heart rate is switched on and off through the device service of the device
        // the inline card shows.
        DeviceTransport { enabled ->
            inlineLiveHr?.device?.let { GBApplication.deviceService(it).onEnableRealtimeHeartRateMeasurement(enabled) }
        },
    )

    /** Ticks the live session once a second while it connects or streams. */
    internal val liveHrTicker: Runnable = object : Runnable {
        override fun run() {
            liveHrController.onTick()
            renderInlineLiveHrState()
            val state = liveHrController.state
            if (state is LiveHrState.CONNECTING || state is LiveHrState.STREAMING) {
                liveHrHandler.postDelayed(this, 1000L)
            }
        }
    }

    internal var inlineLiveHr: InlineLiveHrHolder? = null

    /** Realtime samples of the devices feed the inline live heart-rate card. */
    private val realtimeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val sample = intent.getSerializableExtra("realtime_sample") as? ActivitySample ?: return
            if (inlineLiveHr != null && sample.heartRate > 0) {
                liveHrController.onHeartRateSample(sample.heartRate, System.currentTimeMillis())
                renderInlineLiveHrState()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = VitaBridgeTodayBinding.inflate(inflater, container, false)
        _binding = binding
        binding.todayDateTitle.setOnClickListener(VitaBridgeTodayFragmentClickListener(this, 0))
        binding.todayWeekPrev.setOnClickListener(VitaBridgeTodayFragmentClickListener(this, 1))
        binding.todayWeekNext.setOnClickListener(VitaBridgeTodayFragmentClickListener(this, 2))
        binding.todayManage.setOnClickListener(VitaBridgeTodayFragmentClickListener(this, 3))
        binding.todayBackToToday.setOnClickListener(VitaBridgeTodayFragmentClickListener(this, 4))
        binding.todayPresetHint.setOnClickListener(VitaBridgeTodayFragmentClickListener(this, 5))
        binding.todayBridge.setOnClickListener(VitaBridgeTodayFragmentClickListener(this, 6))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        renderDateHeader()
        renderHint()
        // A cached snapshot of the day shows at once; the load below refreshes it.
        VitaBridgeTodaySnapshotLoader.peekCached(selectedDate, context)?.let {
            snapshot = it.snapshot
            renderCards(it.snapshot)
        }
        refreshSnapshot(loadingDate = snapshot == null)
        ensurePresetInitialized(context, VitaBridgePrefs(context))
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(realtimeReceiver, IntentFilter(ACTION_REALTIME_SAMPLES))
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(realtimeReceiver)
        stopInlineLiveHr()
        super.onStop()
    }

    override fun onDestroyView() {
        liveHrHandler.removeCallbacks(liveHrTicker)
        inlineLiveHr = null
        _binding = null
        super.onDestroyView()
    }

    /** The snapshot of [day] from the shared loader. */
    private suspend fun loadTodaySnapshot(context: Context, day: LocalDate, force: Boolean): TodaySnapshot? =
        VitaBridgeTodaySnapshotLoader.load(context, day, force)

    /** Warms the cache for the days before and after [day], the ones a swipe or tap opens next. */
    private fun scheduleAdjacentPrefetch(day: LocalDate) {
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            VitaBridgeTodaySnapshotLoader.prefetch(context, day.minusDays(1L))
            if (day < LocalDate.now()) VitaBridgeTodaySnapshotLoader.prefetch(context, day.plusDays(1L))
        }
    }

    /** Whether a device recorded a strength workout in the last ten days. */
    private suspend fun hasRecentGymActivity(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val since = Date.from(LocalDate.now().minusDays(10L).atStartOfDay(ZoneId.systemDefault()).toInstant())
            GBApplication.acquireDbReadOnly().use { handler ->
                handler.daoSession.baseActivitySummaryDao.queryBuilder()
                    .where(BaseActivitySummaryDao.Properties.StartTime.ge(since))
                    .list()
                    .any { ActivityKind.fromCode(it.activityKind) == ActivityKind.STRENGTH_TRAINING }
            }
        }.getOrDefault(false)
    }

    /** Shows [date] (never later than today) and loads its cards. */
    internal fun selectDate(date: LocalDate) {
        val today = LocalDate.now()
        val day = if (date > today) today else date
        if (day == selectedDate && snapshot?.day == day) return
        selectedDate = day
        stopInlineLiveHr()
        renderDateHeader()
        val cached = VitaBridgeTodaySnapshotLoader.peekCached(day, requireContext())?.snapshot
        snapshot = cached
        _binding?.let { binding ->
            binding.cardsContainer.removeAllViews()
            if (cached != null) {
                renderCards(cached)
            } else {
                binding.loadingIndicator.visibility = View.VISIBLE
                binding.cardsContainer.alpha = 0.4f
            }
        }
        refreshSnapshot(loadingDate = cached == null)
    }

    /** Moves the selection by [weeks] weeks, stopping at today. */
    internal fun shiftSelectedWeek(weeks: Long) {
        selectDate(selectedDate.plusWeeks(weeks))
    }

    /** The card manager; [fromHint] when the preset hint opened it, which dismisses the hint. */
    internal fun openManagerSheet(fromHint: Boolean) {
        val context = requireContext()
        if (fromHint) {
            VitaBridgePrefs(context).prefs.edit { putBoolean("vitabridge_today_preset_hint_dismissed", true) }
            renderHint()
        }
        VitaBridgeTodayManagerSheet.show(context, snapshot?.availableIds, VitaBridgeTodayFragmentAction(this, 1)::invoke)
    }

    /** Opens the detail screen of a card: weight and workouts have their own, the others the metric detail. */
    internal fun openDetail(id: VitaBridgeTodayLayoutEngine.TodayCardId, snapshot: TodaySnapshot) {
        val context = requireContext()
        when (id) {
            VitaBridgeTodayLayoutEngine.TodayCardId.WEIGHT ->
                startActivity(VitaBridgeWeightDetailActivity.createIntent(context, snapshot.day))
            VitaBridgeTodayLayoutEngine.TodayCardId.WORKOUT ->
                VitaBridgeTodayFragmentAction(this, 2).invoke()
            else -> startActivity(VitaBridgeMetricDetailActivity.createIntent(context, id, snapshot.day))
        }
    }

    /** The selected day's title, the week strip around it and the way back to today. */
    private fun renderDateHeader() {
        val binding = _binding ?: return
        val context = requireContext()
        val today = LocalDate.now()
        binding.todayDateTitle.text = if (selectedDate == today) {
            getString(R.string.vb_r2_tdy_today)
        } else {
            selectedDate.format(DateTimeFormatter.ofPattern(getString(R.string.vb_r2_tdy_month_day_pattern)))
        }
        binding.todayBackToToday.visibility = if (selectedDate == today) View.GONE else View.VISIBLE
        binding.todayWeekNext.isEnabled = selectedDate.plusWeeks(1L) <= today || selectedDate < today
        val monday = selectedDate.with(DayOfWeek.MONDAY)
        binding.todayWeekDays.removeAllViews()
        for (offset in 0L until 7L) {
            val day = monday.plusDays(offset)
            val pill = TextView(context).apply {
                text = "${VitaBridgeDialogs.weekdayShort(day.dayOfWeek, context)}\n${day.dayOfMonth}"
                gravity = Gravity.CENTER
                textSize = 12f
                isEnabled = day <= today
                setTextColor(context.getColor(if (day == selectedDate) R.color.vb_on_accent else if (day <= today) R.color.vb_ink else R.color.vb_ink4))
                if (day == selectedDate) {
                    setBackgroundResource(R.drawable.vb_bg_pill_teal_solid)
                    contentDescription = "$text, ${getString(R.string.vb_r2_tdy_selected)}"
                }
                setOnClickListener { selectDate(day) }
            }
            binding.todayWeekDays.addView(pill, LinearLayout.LayoutParams(0, VitaBridgeUi.dp(context, 48), 1f))
        }
    }

    /** The hint naming the layout in use, until the user opened the manager once. */
    internal fun renderHint() {
        val binding = _binding ?: return
        val prefs = VitaBridgePrefs(requireContext())
        val (selection, plans) = prefs.readTodayLayout()
        val dismissed = prefs.prefs.getBoolean("vitabridge_today_preset_hint_dismissed", false)
        binding.todayPresetHint.visibility = if (dismissed || selection.isEmpty()) View.GONE else View.VISIBLE
        binding.todayPresetHint.text = getString(
            R.string.vb_today_preset_hint,
            VitaBridgeTodayManagerSheet.selectionLabel(selection, plans, requireContext()),
        )
    }

    /** One card per shown id with data, in the order of the selected layout. */
    internal fun renderCards(snapshot: TodaySnapshot) {
        val binding = _binding ?: return
        val context = requireContext()
        val (selection, plans) = VitaBridgePrefs(context).readTodayLayout()
        val layout = VitaBridgeTodayLayoutEngine.resolveCardLayout(selection, plans)
        val container = binding.cardsContainer
        container.removeAllViews()
        inlineLiveHr = null
        val ids = layout.order.filter { it in layout.enabled && it in snapshot.availableIds }
        if (ids.isEmpty()) {
            container.addView(
                VitaBridgeDialogs.buildEmptyStateCard(context, getString(R.string.vb_today_empty_title), getString(R.string.vb_today_empty_body))
            )
        }
        val lines = ArrayList<String>()
        lines += getString(R.string.vb_today_share_title, snapshot.day.toString())
        for (id in ids) {
            val spec = cardSpec(context, id, snapshot) ?: continue
            lines += "${spec.title}: ${spec.valueSpannable} ${spec.subtitle}".trim()
            val card = cardBlock(context, spec)
            card.setOnClickListener(VitaBridgeTodayFragmentCardClickListener(this, id, snapshot, 0))
            if (id == VitaBridgeTodayLayoutEngine.TodayCardId.HR) attachInlineLiveHr(context, card, spec, snapshot)
            container.addView(card, cardParams(context))
        }
        binding.todayShare.setOnClickListener(VitaBridgeTodayFragmentTextClickListener(this, context, lines.joinToString("\n")))
    }

    /** The texts of the card [id] from [snapshot]; null when the snapshot has nothing for it. */
    private fun cardSpec(
        context: Context,
        id: VitaBridgeTodayLayoutEngine.TodayCardId,
        snapshot: TodaySnapshot,
    ): VitaBridgeTodayFragmentCompactCardSpec? {
        fun spec(titleRes: Int, value: String, subtitle: String) =
            VitaBridgeTodayFragmentCompactCardSpec(getString(titleRes), SpannableStringBuilder(value), null, subtitle, true)
        val count = VitaBridgeTodayLayoutEngine::formatCount
        return when (id) {
            VitaBridgeTodayLayoutEngine.TodayCardId.KCAL -> snapshot.kcal?.let {
                spec(R.string.vb_r2_tdy_card_kcal, "${count(it.total)} kcal", getString(R.string.vb_today_kcal_sub, count(it.active), count(it.resting)))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.HR -> snapshot.hr?.let {
                spec(R.string.vb_r2_tdy_card_hr, "${it.latest} bpm", getString(R.string.vb_today_hr_sub, it.resting, it.min, it.max))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.SLEEP -> snapshot.sleep.let { sleep ->
                if (sleep == null && snapshot.napCount == 0) return null
                val minutes = sleep?.totalMinutes ?: snapshot.napMinutes
                val detail = sleep?.let { getString(R.string.vb_today_sleep_sub, it.deepMinutes, it.lightMinutes, it.remMinutes) }.orEmpty()
                val naps = if (snapshot.napCount > 0) getString(R.string.vb_today_naps_sub, snapshot.napCount, snapshot.napMinutes) else ""
                spec(R.string.vb_r2_tdy_card_sleep, String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60), listOf(detail, naps).filter { it.isNotEmpty() }.joinToString(" · "))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.HRV -> snapshot.hrv?.let {
                spec(R.string.vb_r2_tdy_card_hrv, "${it.lastNight} ms", getString(R.string.vb_today_hrv_sub, it.weeklyAverage))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.STEPS -> snapshot.steps?.let {
                spec(R.string.vb_r2_tdy_card_steps, count(it.total), getString(R.string.vb_today_goal_sub, count(it.goal)))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.DISTANCE -> snapshot.distance?.let {
                spec(R.string.vb_r2_tdy_card_distance, "${VitaBridgeTodayLayoutEngine.formatDecimal(it.meters / 1000f)} km",
                    getString(R.string.vb_today_goal_sub, VitaBridgeTodayLayoutEngine.formatDecimal(it.goalMeters / 1000f) + " km"))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.ACTIVE_TIME -> snapshot.activeTime?.let {
                spec(R.string.vb_r2_tdy_card_active_time, getString(R.string.vb_r2_tdy_unit_min_value, it.minutes), getString(R.string.vb_today_goal_sub, getString(R.string.vb_r2_tdy_unit_min_value, it.goalMinutes)))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.STRESS -> snapshot.stress?.let {
                spec(R.string.vb_r2_tdy_card_stress, it.value.toString(), getString(R.string.vb_today_range_sub, snapshot.stressMin ?: it.value, snapshot.stressMax ?: it.value))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.SPO2 -> snapshot.spo2?.let {
                spec(R.string.vb_r2_tdy_card_spo2, "${it.latest}%", getString(R.string.vb_today_spo2_sub, it.lowest))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.WEIGHT -> snapshot.weight?.let { weight ->
                val parts = listOfNotNull(
                    weight.bodyFatPercent?.let { getString(R.string.vb_today_body_fat_sub, VitaBridgeTodayLayoutEngine.formatDecimal(it)) },
                    weight.delta7dKg?.let { getString(R.string.vb_today_week_delta_sub, VitaBridgeTodayLayoutEngine.formatSignedDecimal("kg", it)) },
                )
                spec(R.string.vb_r2_tdy_card_weight, "${VitaBridgeTodayLayoutEngine.formatDecimal(weight.weightKg)} kg", parts.joinToString(" · "))
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.WORKOUT -> snapshot.workout?.let {
                spec(R.string.vb_r2_tdy_card_workout, it.title, it.meta)
            }
            VitaBridgeTodayLayoutEngine.TodayCardId.GOALS -> snapshot.goals?.let { goals ->
                val rows = goals.items.joinToString(" · ") { "${it.label} ${it.valueText}${it.targetText}" }
                val streak = if (goals.streakDays > 0) getString(R.string.vb_today_streak_sub, goals.streakDays) + " · " else ""
                spec(R.string.vb_r2_tdy_mgr_card_goals_title, "${goals.metCount} / ${goals.totalCount}", streak + rows)
            }
        }
    }

    /**
     * Adds the live pill to the heart-rate card when a connected device can stream or measure
     * heart rate on demand; a tap starts or stops the session.
     */
    private fun attachInlineLiveHr(context: Context, card: MaterialCardView, spec: VitaBridgeTodayFragmentCompactCardSpec, snapshot: TodaySnapshot) {
        if (selectedDate != LocalDate.now()) return
        val device = GBApplication.app().deviceManagerInstance.devices.firstOrNull {
            it.isInitialized && it.deviceCoordinator.getRealtimeHeartRateMode(it) != RealtimeHeartRateMode.UNSUPPORTED
        } ?: return
        val column = card.getChildAt(0) as LinearLayout
        val lamp = VitaBridgeStatusLampView(context)
        val bar = VitaBridgeSegmentedBarView(context)
        val pill = TextView(context).apply {
            textSize = 12f
            setTextColor(context.getColor(R.color.vb_teal_ink))
            setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
            setPadding(VitaBridgeUi.dp(context, 12), VitaBridgeUi.dp(context, 4), VitaBridgeUi.dp(context, 12), VitaBridgeUi.dp(context, 4))
            setOnClickListener(VitaBridgeTodayFragmentClickListener(this@VitaBridgeTodayFragment, 7))
        }
        column.addView(lamp)
        column.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, VitaBridgeUi.dp(context, 6)))
        column.addView(pill, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        inlineLiveHr = InlineLiveHrHolder(
            card, lamp, column.getChildAt(1) as TextView, column.getChildAt(2) as TextView, bar, pill, device,
            device.deviceCoordinator.getRealtimeHeartRateMode(device), VitaBridgeStatusLampView.Kind.IDLE,
            getString(R.string.vb_today_live_idle), spec.valueSpannable, spec.subtitle, snapshot,
        )
        if (liveHrController.state is LiveHrState.UNSUPPORTED || liveHrController.state is LiveHrState.IDLE) {
            liveHrController.bindDevice(device.deviceCoordinator.getRealtimeHeartRateMode(device))
        }
        renderInlineLiveHrState()
    }

    /** Shows the live session's state on the inline card, or the day's values when it is idle. */
    internal fun renderInlineLiveHrState() {
        val holder = inlineLiveHr ?: return
        val state = liveHrController.state
        val stats = when (state) {
            is LiveHrState.STREAMING -> state.stats
            is LiveHrState.DEVICE_MANAGED -> state.stats
            is LiveHrState.ONE_SHOT_DONE -> state.stats
            else -> null
        }
        val running = state is LiveHrState.CONNECTING || state is LiveHrState.STREAMING || state is LiveHrState.DEVICE_MANAGED
        when {
            stats != null && stats.sampleCount > 0 -> {
                holder.valueView.text = "${stats.currentBpm} bpm"
                holder.subtitleView.text = getString(R.string.vb_today_live_stats, stats.minBpm, stats.maxBpm, stats.avgBpm)
                holder.lampView?.setLamp(VitaBridgeStatusLampView.Kind.ACTIVE, getString(R.string.vb_today_live_on), true)
                holder.barView.setProgress(R.color.vb_coral, stats.currentBpm / 200f)
            }
            state is LiveHrState.CONNECTING -> {
                holder.lampView?.setLamp(VitaBridgeStatusLampView.Kind.ACTIVE, getString(R.string.vb_today_live_connecting), false)
            }
            state is LiveHrState.TIMED_OUT -> {
                holder.lampView?.setLamp(VitaBridgeStatusLampView.Kind.WARN, getString(R.string.vb_today_live_timed_out), false)
            }
            else -> {
                holder.valueView.text = holder.idleValue
                holder.subtitleView.text = holder.idleSubtitle
                holder.lampView?.setLamp(holder.idleLampKind, holder.idleLampText, false)
                holder.barView.setProgress(R.color.vb_coral, 0f)
            }
        }
        holder.pillLabel.text = getString(if (running) R.string.vb_today_live_stop else R.string.vb_today_live_start)
    }

    /** Ends a live session and shows the day's values again. */
    internal fun stopInlineLiveHr() {
        liveHrHandler.removeCallbacks(liveHrTicker)
        liveHrController.stop()
        renderInlineLiveHrState()
    }

    companion object {
        const val ACTION_REALTIME_SAMPLES = "nodomain.freeyourgadget.gadgetbridge.devices.action.realtime_samples"

        /** Offers [text] to the apps that take shared text. */
        fun shareText(context: Context, text: String) {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            context.startActivity(Intent.createChooser(send, context.getString(R.string.vb_today_share)).apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
