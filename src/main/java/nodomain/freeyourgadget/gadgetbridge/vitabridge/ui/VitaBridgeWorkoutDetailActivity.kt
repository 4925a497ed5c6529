/*
 * One workout in detail: its totals, where it came from, the route with kilometre splits and
 * elevation, the heart-rate curve with time in zones, and the strength sets or notes written with
 * it. The route is read from the imported file, the local database or Health Connect; a Health
 * Connect route of another app is shown once the user consents. An imported workout can be
 * deleted here.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.WorkoutDetailsActivity
import nodomain.freeyourgadget.gadgetbridge.databinding.ActivityVbWorkoutDetailBinding
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUserProfile
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeImportedWorkoutStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackLoadResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackSummary
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeTrackAnalytics
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeWorkoutTrackLoader
import nodomain.freeyourgadget.vitabridge.R

/**
 * Builds every card from the UnifiedWorkout passed in the Intent. onCreate draws the hero,
 * sources, heart-rate and strength cards synchronously, then loads the route in a coroutine.
 * renderTrack then shows the route, splits or consent button. It may redraw the heart-rate card
 * from the track's points.
 */
class VitaBridgeWorkoutDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityVbWorkoutDetailBinding
    private lateinit var workout: UnifiedWorkout

    /** The route on screen; a basemap rendered for another route is dropped. */
    var currentTrackSummary: TrackSummary? = null

    private val px = VitaBridgeWorkoutDetailActivityDpConverter(this, 0)

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the activity starts. A null route, returned when no route was granted, leaves the
     * consent prompt as it is. A route whose samples analyze rejects also changes nothing.
     */
    internal val exerciseRouteLauncher = registerForActivityResult(ExerciseRouteRequestContract()) { route ->
        if (route == null) return@registerForActivityResult
        val samples = VitaBridgeWorkoutTrackLoader.routeToSamples(route)
        VitaBridgeTrackAnalytics.analyze(samples, workout.category)?.let { renderTrack(TrackLoadResult.Loaded(it)) }
    }

    fun dp(value: Int): Int = VitaBridgeUi.dp(this, value)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        AndroidUtils.setLanguage(this, GBApplication.getLanguage())
        super.onCreate(savedInstanceState)
        // With no workout extra the screen closes at once; returning here keeps the lateinit
        // workout from being read uninitialised by the renderers below.
        val extra = IntentCompat.getSerializableExtra(intent, "vb_extra_workout", UnifiedWorkout::class.java)
        if (extra == null) {
            finish()
            return
        }
        workout = extra
        val zone = ZoneId.systemDefault()
        val start = Instant.ofEpochMilli(workout.startTimeMs).atZone(zone)
        val end = Instant.ofEpochMilli(workout.endTimeMs).atZone(zone)
        // Times are in the device zone and only the start date is printed, so a workout past
        // midnight reads like "Mar 3, 2024, 23:30 – 00:40".
        val subtitle = start.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault())) + ", " +
            start.format(TIME) + " – " + end.format(TIME)
        val scaffold = VitaBridgePageScaffold.attach(this, workout.title, subtitle)
        // Inflated with attachToParent true, so the layout goes straight into the scaffold's
        // content area.
        binding = ActivityVbWorkoutDetailBinding.inflate(layoutInflater, scaffold.content, true)
        renderHero()
        renderSources()
        // This draws the stored heart-rate series first; renderTrack draws the card again from the
        // track's points when this series is empty.
        renderHeartRate(workout.hrSeries.map { it.second })
        renderStrength()
        // A workout of a device the app still knows opens in that device's own workout screen
        val deviceDecision = VitaBridgeWorkoutDeviceResolver.resolve(
            workout.isLocalDb, workout.localSummaryId, workout.localDeviceAddress, GBApplication.app().deviceManagerInstance.devices,
        ) { it.address }
        binding.vbDetailNativeBtn.visibility = if (deviceDecision is VitaBridgeWorkoutDeviceResolver.Decision.DEVICE_FOUND) View.VISIBLE else View.GONE
        if (deviceDecision is VitaBridgeWorkoutDeviceResolver.Decision.DEVICE_FOUND) {
            binding.vbDetailNativeBtn.setOnClickListener {
                startActivity(Intent(this, WorkoutDetailsActivity::class.java)
                    .putExtra("workout_id", workout.localSummaryId).putExtra("device", deviceDecision.device))
            }
        }
        // Route and splits stay hidden until renderTrack gets a Loaded or ConsentRequired result,
        // so Unavailable needs no extra work for splits.
        binding.vbDetailRouteCard.visibility = View.GONE
        binding.vbDetailSplitsCard.visibility = View.GONE
        val importTag = workout.importedTrackPath
        binding.vbDetailDeleteImportBtn.visibility = if (importTag != null) View.VISIBLE else View.GONE
        if (importTag != null) {
            binding.vbDetailDeleteImportBtn.setOnClickListener { VitaBridgeWorkoutDetailActivityDeleteAction(this, workout, importTag, 0).invoke() }
        }
        // lifecycleScope cancels the load when the activity is destroyed, so renderTrack never
        // touches views of a finished screen.
        lifecycleScope.launch { renderTrack(VitaBridgeWorkoutTrackLoader.loadTrack(applicationContext, workout)) }
    }

    /** Removes the imported file [tag] (its track path) of [workout] and closes the screen. */
    suspend fun deleteWorkout(workout: UnifiedWorkout, tag: String) {
        // Index and file work runs on the IO dispatcher; only the toast and finish run in the
        // caller's context afterwards.
        val deleted = withContext(Dispatchers.IO) {
            // The read, filter and write of the index happen under the store's lock, so another
            // writer using the same lock cannot interleave and lose records.
            val removed = synchronized(VitaBridgeImportedWorkoutStore.lock) {
                val records = VitaBridgeImportedWorkoutStore.readIndexLocked(applicationContext)
                // A record matches by workout id or by its track file's absolute path equal to
                // tag. With no match the block yields false, nothing is written and the screen
                // stays open without a message.
                val record = records.firstOrNull { item ->
                    item.id == workout.id || VitaBridgeImportedWorkoutStore.getTrackFile(applicationContext, item).absolutePath == tag
                } ?: return@synchronized false
                // Every record sharing the matched id is dropped from the index before the file is
                // touched.
                VitaBridgeImportedWorkoutStore.writeIndexLocked(applicationContext, records.filterNot { it.id == record.id })
                // A failed file delete is swallowed; the index is already rewritten, so the
                // workout disappears from lists even if the file remains.
                runCatching { VitaBridgeImportedWorkoutStore.getTrackFile(applicationContext, record).delete() }
                true
            }
            // Listeners are notified outside the lock and only when a record was actually removed.
            if (removed) VitaBridgeImportedWorkoutStore.notifyDataChanged(applicationContext)
            removed
        }
        if (deleted) {
            Toast.makeText(this, R.string.vb_detail_deleted, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun renderHero() {
        val metrics = binding.vbDetailHeroMetrics
        metrics.removeAllViews()
        // Duration is always present; every other cell is null, and dropped by listOfNotNull, when
        // its value is missing or, for distance, speed and calories, not positive.
        val cells = listOfNotNull(
            VitaBridgeWorkoutsFragment.formatDuration(this, workout.durationMinutes) to getString(R.string.vb_detail_duration),
            workout.distanceMeters?.takeIf { it > 0 }?.let { VitaBridgeWorkoutsFragment.formatKm(this, it) to getString(R.string.vb_detail_distance) },
            paceOrSpeed()?.let { it to getString(if (workout.category == WorkoutCategory.CYCLING) R.string.vb_detail_speed else R.string.vb_detail_pace) },
            workout.activeCaloriesKcal?.takeIf { it > 0 }?.let { getString(R.string.vb_workouts_kcal, it) to getString(R.string.vb_detail_calories) },
            workout.avgHeartRate?.let { getString(R.string.vb_workouts_bpm, it) to getString(R.string.vb_detail_avg_hr) },
            workout.elevationGainMeters?.let { getString(R.string.vb_detail_meters, it.roundToInt()) to getString(R.string.vb_detail_ascent) },
            workout.avgCadenceSpm?.let { getString(R.string.vb_detail_spm, it) to getString(R.string.vb_detail_cadence) },
        )
        // Cells are laid out three per row; five cells give a row of three and a row of two.
        for (row in cells.chunked(3)) {
            val line = LinearLayout(this)
            for ((value, label) in row) {
                line.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(VitaBridgeDialogs.label(context, value, 18f, R.color.vb_ink, true))
                    addView(VitaBridgeDialogs.label(context, label, 12f, R.color.vb_ink3, false))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { bottomMargin = px(10) })
            }
            // Spacer views fill a short last row, so its cells keep the same width as those above.
            repeat(3 - row.size) { line.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f)) }
            metrics.addView(line)
        }
    }

    /** Pace per kilometre for the foot sports, speed for cycling. */
    private fun paceOrSpeed(): String? {
        // A missing or non-positive speed gives no pace cell at all, which also avoids dividing by
        // zero below.
        val speed = workout.avgSpeedMps?.takeIf { it > 0 } ?: return null
        // m/s × 3.6 is km/h: 8.0 m/s shows as 28.8.
        if (workout.category == WorkoutCategory.CYCLING) return getString(R.string.vb_detail_kmh, speed * 3.6)
        // Seconds per kilometre: 3.2 m/s gives 1000 / 3.2 = 312.5, rounded to 313, shown as 5:13.
        return formatPace((1000.0 / speed).roundToInt())
    }

    /**
     * Integer division and remainder split seconds into minutes and seconds: 313 becomes 5 and 13.
     */
    private fun formatPace(secPerKm: Int): String = getString(R.string.vb_detail_pace_value, secPerKm / 60, secPerKm % 60)

    private fun renderSources() {
        val sources = binding.vbDetailSources
        sources.removeAllViews()
        val lines = mutableListOf(getString(R.string.vb_detail_source, workout.sourceLabel))
        // The merged line appears only when more than one source was combined into this workout.
        if (workout.mergedSourceCount > 1) lines += getString(R.string.vb_detail_merged, workout.mergedSourceCount)
        workout.hrSourceLabel?.let {
            lines += getString(if (workout.hrLinkedByTimeWindow) R.string.vb_detail_hr_linked else R.string.vb_detail_hr_from, it)
        }
        for (line in lines) sources.addView(VitaBridgeDialogs.label(this, line, 13f, R.color.vb_ink2, false))
    }

    private fun renderHeartRate(bpms: List<Int>) {
        // Readings outside 30–240 bpm are dropped before the curve, summary and zones are
        // computed.
        val values = bpms.filter { it in 30..240 }
        // An empty series hides the card; a later call from renderTrack can show it again.
        if (values.isEmpty()) {
            binding.vbDetailHrCard.visibility = View.GONE
            return
        }
        binding.vbDetailHrCard.visibility = View.VISIBLE
        binding.vbDetailHrCurve.setSeries(values)
        binding.vbDetailHrSummary.text = getString(
            R.string.vb_detail_hr_summary, workout.avgHeartRate ?: values.average().roundToInt(), workout.maxHeartRate ?: values.max(),
        )
        val zones = binding.vbDetailHrZones
        zones.removeAllViews()
        // If the profile cannot be loaded, an age of 30 is used.
        val age = runCatching { loadUserProfile(this).ageYears }.getOrDefault(30)
        // Age is clamped to 12–100 and the result to 130–210 bpm: age 40 gives 208 − 28 = 180.
        val hrMax = (208.0 - 0.7 * age.coerceIn(12, 100)).coerceIn(130.0, 210.0)
        val counts = IntArray(5)
        // A sample's zone is the first limit above bpm / hrMax. With hrMax 180, 135 bpm is 0.75
        // and lands in index 2 (zone 3). 170 bpm is 0.94; it is above every limit and goes to
        // index 4.
        for (bpm in values) counts[ZONE_LIMITS.indexOfFirst { bpm / hrMax < it }.let { if (it < 0) 4 else it }]++
        for (zone in 4 downTo 0) {
            // Minutes are the zone's share of samples times the workout duration: 30 of 120
            // samples in a 60-minute workout give 15 minutes.
            val minutes = (counts[zone].toDouble() / values.size * workout.durationMinutes).roundToInt()
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(VitaBridgeDialogs.label(this, getString(R.string.vb_detail_zone, zone + 1), 12f, R.color.vb_ink2, false),
                LinearLayout.LayoutParams(px(56), ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(View(this).apply { setBackgroundColor(getColor(ZONE_COLORS[zone])) },
                LinearLayout.LayoutParams(0, px(8), (counts[zone].toFloat() / values.size).coerceAtLeast(0.01f)))
            row.addView(View(this), LinearLayout.LayoutParams(0, px(8), (1f - counts[zone].toFloat() / values.size).coerceAtLeast(0.01f)))
            row.addView(VitaBridgeDialogs.label(this, VitaBridgeWorkoutsFragment.formatDuration(this, minutes), 12f, R.color.vb_ink2, false).apply {
                gravity = Gravity.END
            }, LinearLayout.LayoutParams(px(72), ViewGroup.LayoutParams.WRAP_CONTENT))
            zones.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(4) })
        }
    }

    private fun renderStrength() {
        val parsed = workout.toStrengthSummary()
        binding.vbDetailStrengthCard.visibility = if (parsed != null) View.VISIBLE else View.GONE
        val container = binding.vbDetailStrengthContainer
        container.removeAllViews()
        // Totals fall back to "kg" when the parser found no unit.
        val unit = parsed?.weightUnit ?: "kg"
        for (exercise in parsed?.exercises.orEmpty()) {
            container.addView(VitaBridgeDialogs.label(this, exercise.name, 15f, R.color.vb_ink, true).apply { setPadding(0, px(8), 0, 0) })
            val sets = exercise.sets.joinToString(", ") { set ->
                set.parts.joinToString("+") { part -> part.weight?.let { w -> "${formatWeight(w)}×${part.reps}" } ?: "${part.reps}" } +
                    (set.tag?.let { " $it" } ?: "")
            }
            container.addView(VitaBridgeDialogs.label(this, sets, 13f, R.color.vb_ink2, false))
            container.addView(VitaBridgeDialogs.label(this,
                getString(R.string.vb_detail_strength_totals, exercise.sets.size, exercise.totalReps, formatWeight(exercise.totalVolume), unit),
                12f, R.color.vb_ink3, false))
        }
        val notes = workout.notes?.takeIf { it.isNotBlank() }
        // Raw notes are shown when nothing parsed, or when the parsed result asks for them
        // alongside the exercises.
        val showNotes = notes != null && (parsed == null || parsed.showRawNotes)
        binding.vbDetailNotesCard.visibility = if (showNotes) View.VISIBLE else View.GONE
        binding.vbDetailNotesText.text = notes
    }

    private fun formatWeight(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.getDefault(), "%.1f", value)

    private fun renderTrack(result: TrackLoadResult) {
        when (result) {
            is TrackLoadResult.Loaded -> {
                val summary = result.summary
                // This is recorded before the canvas and its basemap listener receive the summary.
                currentTrackSummary = summary
                binding.vbDetailRouteCard.visibility = View.VISIBLE
                binding.vbDetailRouteConsentContainer.visibility = View.GONE
                binding.vbDetailRouteCanvas.visibility = View.VISIBLE
                binding.vbDetailRouteCanvas.setTrackSummary(summary, null)
                binding.vbDetailRouteCanvas.addOnLayoutChangeListener(
                    VitaBridgeWorkoutDetailActivityBasemapLayoutListener(this, summary, binding.vbDetailRouteCanvas),
                )
                binding.vbDetailRouteElevation.text = getString(
                    R.string.vb_detail_elevation, summary.elevationGainMeters.roundToInt(), summary.elevationLossMeters.roundToInt(),
                )
                // validPoints is never empty for a summary from VitaBridgeTrackAnalytics.analyze,
                // which returns null instead.
                val first = summary.validPoints.first()
                binding.vbDetailRouteMapAction.setOnClickListener {
                    // The start point is repeated as the query so a map app drops a pin at the
                    // route's first valid point.
                    val uri = Uri.parse("geo:${first.lat},${first.lon}?q=${first.lat},${first.lon}")
                    // runCatching absorbs the failure when no app handles geo URIs.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                }
                renderSplits(summary)
                // Track heart rates are used only when the workout carried no series of its own.
                if (workout.hrSeries.isEmpty()) renderHeartRate(summary.validPoints.mapNotNull { it.heartRateBpm })
            }
            is TrackLoadResult.ConsentRequired -> {
                binding.vbDetailRouteCard.visibility = View.VISIBLE
                binding.vbDetailRouteCanvas.visibility = View.GONE
                binding.vbDetailRouteConsentContainer.visibility = View.VISIBLE
                val host = binding.vbDetailRouteConsentBtnHost
                host.removeAllViews()
                host.addView(VitaBridgeDialogs.label(this, getString(R.string.vb_detail_route_consent_btn), 14f, R.color.vb_teal_ink, true).apply {
                    setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
                    setPadding(px(14), px(8), px(14), px(8))
                    // The Health Connect route request goes out for this session; its answer
                    // arrives in exerciseRouteLauncher, which renders the route through this
                    // method.
                    setOnClickListener { exerciseRouteLauncher.launch(result.hcSessionId) }
                })
            }
            // The splits card is already hidden from onCreate, so only the route card changes
            // here.
            TrackLoadResult.Unavailable -> binding.vbDetailRouteCard.visibility = View.GONE
        }
    }

    private fun renderSplits(summary: TrackSummary) {
        val splits = summary.splits
        binding.vbDetailSplitsCard.visibility = if (splits.isEmpty()) View.GONE else View.VISIBLE
        // A heart-rate or elevation column appears only if at least one split has that value;
        // cell() then skips the hidden column in every row, keeping rows aligned with the headers.
        val hasHr = splits.any { it.avgHeartRateBpm != null }
        val hasElevation = splits.any { it.elevationDeltaMeters != null }
        binding.vbDetailSplitsColHr.visibility = if (hasHr) View.VISIBLE else View.GONE
        binding.vbDetailSplitsColElev.visibility = if (hasElevation) View.VISIBLE else View.GONE
        binding.vbDetailSplitsBestBadge.text = summary.bestKmPaceSecPerKm?.let { getString(R.string.vb_detail_best_km, formatPace(it)) }
        binding.vbDetailSplitsBestBadge.visibility = if (summary.bestKmPaceSecPerKm != null) View.VISIBLE else View.GONE
        val rows = binding.vbDetailSplitsRows
        rows.removeAllViews()
        for (split in splits) {
            // Full splits whose pace equals the best are highlighted, so ties are all highlighted;
            // a partial split never is.
            val best = !split.isPartial && split.paceSecPerKm == summary.bestKmPaceSecPerKm
            val row = LinearLayout(this)
            fun cell(text: String, weight: Float, visible: Boolean = true) {
                if (!visible) return
                row.addView(TextView(this).apply {
                    this.text = text
                    textSize = 13f
                    setTextColor(getColor(if (best) R.color.vb_teal_ink else R.color.vb_ink))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight))
            }
            // A partial split shows its length in km instead of an index: 430 m reads "0.43".
            cell(if (split.isPartial) String.format(Locale.getDefault(), "%.2f", split.distanceMeters / 1000.0) else split.index.toString(), 1f)
            cell(formatPace(split.paceSecPerKm), 2f)
            cell(split.avgHeartRateBpm?.toString() ?: "–", 1f, hasHr)
            // Elevation change is signed, as in "+12" or "-3".
            cell(split.elevationDeltaMeters?.let { String.format(Locale.getDefault(), "%+d", it.roundToInt()) } ?: "–", 1f, hasElevation)
            rows.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(6) })
        }
    }

    companion object {
        private val TIME = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        /**
         * These are fractions of hrMax; four limits give five zones, indices 0 to 4.
         */
        private val ZONE_LIMITS = doubleArrayOf(0.6, 0.7, 0.8, 0.9)
        /**
         * Indexed by zone 0–4, matching the counts array in renderHeartRate.
         */
        private val ZONE_COLORS = intArrayOf(R.color.vb_sky, R.color.vb_leaf, R.color.vb_amber, R.color.vb_orange, R.color.vb_coral)
    }
}
