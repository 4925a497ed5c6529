/*
 * Shows the user's most recent workout as a dashboard widget, with a colored badge, a name, a
 * sub-line giving type, day and time, three stats, and a heart-rate zone bar on the large variant.
 * loadData looks first for the newest assembled workout and otherwise for the newest stored
 * activity summary of a known device, and wraps the result in Data. bind turns that Data into the
 * views and stores the Workout in the view tag. onClick reads the tag back to choose which screen
 * to open, so bind must run before a click can open a workout. bindLoading shows placeholders and
 * clears the tag.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.graphics.ColorUtils
import com.google.android.material.color.MaterialColors

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlin.math.roundToInt
import kotlin.math.roundToLong

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderHeader
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.WorkoutDetailsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.WorkoutValueFormatter
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummaryDao
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySummaryData
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySummaryEntries
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySummaryJsonSummary
import nodomain.freeyourgadget.gadgetbridge.model.DistanceUnit
import nodomain.freeyourgadget.gadgetbridge.util.DateTimeUtils
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import kotlinx.coroutines.coroutineScope
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUnifiedWorkouts
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutDetailActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.createIntent
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The most recent activity across all tracked devices, sub-line with type + day + time,
 * and 3 stats that depend on the activity type.
 */
object LastActivityWidget : GBWidget {
    private val LOG: Logger = LoggerFactory.getLogger(LastActivityWidget::class.java)

    /**
     * Stable key for this widget; label and icon feed the header that bind and bindLoading render.
     */
    override val id = "last_activity"
    override val label = R.string.widget_last_activity_title
    override val icon = R.drawable.ic_history
    override val variants = listOf(WidgetVariant.WIDE, WidgetVariant.METRIC_LARGE)

    /**
     * Every device qualifies, because the data comes from all tracked devices and not from the one
     * passed in.
     */
    override fun isSupportedBy(device: GBDevice) = true

    /**
     * Returns Data(null) when no workout can be found, so bind shows its empty state instead of
     * failing.
     */
    override suspend fun loadData(strategy: WidgetQuery, editor: WidgetConfig): Any? {
        // Prefer the newest assembled workout; fall back to the device activity summaries
        val uw = runCatching {
            // Any exception from the assembler is swallowed by runCatching, so a failure there
            // only sends control to the summary path below.
            coroutineScope {
                loadUnifiedWorkouts(null, 30, context = GBApplication.app(), zoneId = ZoneId.systemDefault(),
                    includeOverlappingStart = false)
            }.workouts.firstOrNull()
        }.getOrNull()

        if (uw != null) {
            // Each workout category is mapped to the ActivityKind that drives color group, icon,
            // label and stat choice in bind; multi-sport falls back to the generic activity kind.
            val kind = when (uw.category) {
                WorkoutCategory.RUNNING -> ActivityKind.RUNNING
                WorkoutCategory.CYCLING -> ActivityKind.CYCLING
                WorkoutCategory.STRENGTH -> ActivityKind.STRENGTH_TRAINING
                WorkoutCategory.WALKING -> ActivityKind.WALKING
                WorkoutCategory.SWIMMING -> ActivityKind.SWIMMING
                WorkoutCategory.OTHER -> ActivityKind.ACTIVITY
            }
            // Wall-clock span of the session in whole seconds.
            val sessionSec = (uw.endTimeMs - uw.startTimeMs) / 1000
            // Takes the larger of the session span and the reported minutes, e.g. a 1500 s span
            // with durationMinutes 30 gives 1800 s.
            val durationSec = if (sessionSec < uw.durationMinutes * 60L) uw.durationMinutes * 60L else sessionSec
            // The start time doubles as the id, and unifiedWorkout is kept so that onClick opens
            // the matching detail screen without a device lookup.
            return Data(Workout(
                id = uw.startTimeMs,
                deviceAddress = "",
                name = uw.title,
                kind = kind,
                startMillis = uw.startTimeMs,
                durationSec = durationSec,
                distanceMeters = uw.distanceMeters?.toFloat(),
                calories = uw.activeCaloriesKcal,
                avgHr = uw.avgHeartRate,
                unifiedWorkout = uw
            ))
        }

        // Devices without a database entry get id 0 and are skipped
        val devicesById = strategy.devices
            .associateBy { device -> strategy.db { db -> DBHelper.findDevice(device, db.daoSession)?.id ?: 0L } }
            .filterKeys { it != 0L }
        // No known device means no summary can match, so the database query is skipped.
        if (devicesById.isEmpty()) return Data(null)

        // Reads only the single newest summary, by start time, among all known devices; no row
        // gives Data(null).
        val summary: BaseActivitySummary = strategy.db { db ->
            db.daoSession.baseActivitySummaryDao.queryBuilder()
                .where(BaseActivitySummaryDao.Properties.DeviceId.`in`(devicesById.keys))
                .orderDesc(BaseActivitySummaryDao.Properties.StartTime)
                .limit(1)
                .unique()
        } ?: return Data(null)
        // The summary's device id came from the filtered keys, so getValue finds the device object
        // it belongs to.
        val device = devicesById.getValue(summary.deviceId)
        // A parser or JSON failure is logged and leaves summaryData null; every later number()
        // lookup then yields null and the stats fall back to placeholders.
        val summaryData = try {
            ActivitySummaryJsonSummary(
                device.deviceCoordinator.getActivitySummaryParser(GBApplication.app(), device),
                summary
            ).summaryData
        } catch (e: Exception) {
            LOG.warn("Could not read summary {}", summary.id, e)
            null
        }

        // Prefers the active seconds from the summary and otherwise uses the start-to-end span of
        // the row.
        val seconds = summaryData.number("activeSeconds")?.toLong()
            ?: ((summary.endTime.time - summary.startTime.time) / 1000L)

        // Slots are the distinct non-zero values of HR_ZONES in map order; each summary key adds
        // its seconds to its zone's slot. Negative values are clamped to zero, and a null
        // summaryData gives null zones, which hides the zone bar.
        val zones = ActivitySummaryEntries.HR_ZONES.values.filterNot { it == 0 }.distinct().let { distinct ->
            summaryData?.let { data ->
                FloatArray(distinct.size).also { sums ->
                    ActivitySummaryEntries.HR_ZONES.forEach { (key, zone) ->
                        val slot = distinct.indexOf(zone)
                        // Keys missing from this summary are skipped, so their slot stays at zero.
                        if (slot >= 0 && data.has(key)) {
                            sums[slot] += data.getNumber(key, 0).toFloat().coerceAtLeast(0f)
                        }
                    }
                }.toList()
            }
        }

        // A summary without an id cannot be opened later, so it is reported as no workout.
        return Data(
            Workout(
            id = summary.id ?: return Data(null),
            deviceAddress = device.address,
            name = summary.name,
            kind = ActivityKind.fromCode(summary.activityKind),
            startMillis = summary.startTime.time,
            durationSec = seconds,
            distanceMeters = summaryData.number("distanceMeters")?.toFloat(),
            calories = summaryData.number(
                "active_calories",
                "caloriesBurnt"
            )?.roundToInt(),
            avgHr = summaryData.number("averageHR")?.roundToInt(),
            zoneSeconds = zones,
            belowZonesSeconds = summaryData.number("hrZoneNa")?.toFloat() ?: 0f,
        ))
    }

    /**
     * Fixed sample for the widget picker: a 5 km run yesterday at 18:30, lasting 1665 s. It
     * renders as 5.00 distance, 27:45 duration and 5:33 pace, and zone 3 dominates with 694 s.
     */
    override fun previewData(): Any = Data(
        Workout(
            id = 0L,
            deviceAddress = "00:11:22:33:44:55",
            name = null,
            kind = ActivityKind.RUNNING,
            startMillis = LocalDate.now().minusDays(1).atTime(18, 30)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            durationSec = 27 * 60 + 45L,
            distanceMeters = 5000f,
            calories = 342,
            avgHr = 152,
            zoneSeconds = listOf(67f, 300f, 694f, 500f, 104f)
        )
    )

    /**
     * Immutable snapshot passed from loadData to bind and kept in the view tag for onClick.
     * zoneSeconds is indexed by zone slot, and belowZonesSeconds counts time below the first zone.
     */
    private data class Workout(
        val id: Long,
        val deviceAddress: String,
        val name: String?,
        val kind: ActivityKind,
        val startMillis: Long,
        val durationSec: Long,
        val distanceMeters: Float?,
        val calories: Int?,
        val avgHr: Int?,
        val zoneSeconds: List<Float>? = null,
        val belowZonesSeconds: Float = 0f,
        val unifiedWorkout: UnifiedWorkout? = null
    )

    /**
     * Wrapper so that "no workout" is a real value that bind can tell apart from a missing load.
     */
    private data class Data(val workout: Workout?)

    /**
     * Text sizes in sp and spacing in dp for the stat row; the unit-to-value ratio also sizes the
     * unit span in withUnit.
     */
    private class StatSizes(val valueSp: Float, val labelSp: Float, val unitSp: Float, val gapDp: Float, val labelTopDp: Float)

    private val WIDE_STATS = StatSizes(17f, 11f, 11f, 1f, 8f)
    private val LARGE_STATS = StatSizes(21f, 12f, 12f, 2f, 10f)

    /** Returns the first present positive number among [keys], or null. */
    private fun ActivitySummaryData?.number(vararg keys: String) =
        keys.firstNotNullOfOrNull { key -> this?.takeIf { it.has(key) }?.getNumber(key, 0)?.toDouble()?.takeIf { value -> value > 0 } }

    /**
     * Only METRIC_LARGE gets the layout with the zone block; every other variant uses the wide
     * layout.
     */
    override fun createView(inflater: LayoutInflater, parent: ViewGroup, variant: WidgetVariant): View {
        return inflater.inflate(
            if (variant.id == WidgetVariant.METRIC_LARGE.id) R.layout.dashboard_widget_last_activity
            else R.layout.dashboard_widget_last_activity_wide,
            parent, false
        )
    }

    /**
     * Draws either the empty state or the workout, and hides the placeholders that bindLoading
     * showed.
     */
    override fun bind(view: View, variant: WidgetVariant, editor: WidgetConfig, data: Any?) {
        val context = view.context
        val widgetTitle = editor.title(context, label)
        renderHeader(view, widgetTitle, icon)

        val workout = (data as Data).workout
        // onClick reads this tag back, so it must hold exactly the workout on screen.
        view.tag = workout
        view.findViewById<View>(R.id.last_activity_name_placeholder).visibility = View.GONE
        view.findViewById<View>(R.id.last_activity_subline_placeholder).visibility = View.GONE

        val nameView = view.findViewById<TextView>(R.id.last_activity_name)
        val subLineView = view.findViewById<TextView>(R.id.last_activity_subline)
        nameView.visibility = View.VISIBLE

        if (workout == null) {
            // The empty state uses the secondary text color for both the running icon and the
            // message, on a track-colored badge.
            val blackout = MaterialColors.getColor(view, R.attr.textColorSecondary)
            view.renderBadge(
                MaterialColors.getColor(view, R.attr.gauge_track),
                R.drawable.ic_activity_running, blackout)
            nameView.text = context.getString(R.string.widget_last_activity_none)
            nameView.setTextColor(blackout)
            subLineView.visibility = View.GONE
            // An empty list hides the stats container entirely.
            view.renderStats(statSizes(variant), emptyList())
            view.renderZones(null)
            view.contentDescription = "$widgetTitle, ${nameView.text}"
            return
        }

        // The kind's group picks the accent color used for the badge and its icon.
        val colorRes = when (LastActivityFormat.group(workout.kind)) {
            LastActivityFormat.Group.CARDIO -> R.color.last_activity_cardio
            LastActivityFormat.Group.CYCLING -> R.color.last_activity_cycling
            LastActivityFormat.Group.RUNNING -> R.color.last_activity_running
        }
        val color = context.getColor(colorRes)

        // The badge fill is the accent color at about 16% opacity: 255 × 0.16 = 40.8, rounded to
        // alpha 41.
        view.renderBadge(ColorUtils.setAlphaComponent(color, (255 * 0.16f).roundToInt()), workout.kind.icon, color)

        val typeLabel = context.getString(workout.kind.label)
        // A blank or missing custom name falls back to the localized activity type.
        nameView.text = workout.name?.takeUnless { it.isBlank() } ?: typeLabel
        nameView.setTextColor(MaterialColors.getColor(view, R.attr.colorOnSurface))

        subLineView.visibility = View.VISIBLE

        val start = Instant.ofEpochMilli(workout.startMillis).atZone(ZoneId.systemDefault())
        val language = GBApplication.getLanguage()
        val date = start.toLocalDate()
        val today = LocalDate.now()
        // Counts calendar days in the system zone, so a workout at 23:50 yesterday is "yesterday"
        // even ten minutes later.
        val daysAgo = ChronoUnit.DAYS.between(date, today)
        // 0 and 1 days use the today and yesterday strings, 2 to 6 days the full weekday name,
        // older dates in this year a short date, and other dates add the year. A start after today
        // gives a negative count and takes one of the date branches.
        val day: LastActivityFormat.Day = when {
            daysAgo == 0L -> LastActivityFormat.Day.Today
            daysAgo == 1L -> LastActivityFormat.Day.Yesterday
            daysAgo in 2L until 7L ->
                LastActivityFormat.Day.Text(DateTimeFormatter.ofPattern("EEEE", language).format(date))
            date.year == today.year ->
                LastActivityFormat.Day.Text(DateTimeFormatter.ofPattern("EEE, MMM d", language).format(date))
            else ->
                LastActivityFormat.Day.Text(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", language).format(date))
        }
        val dayStr = when (day) {
            LastActivityFormat.Day.Today -> context.getString(R.string.activity_summary_today)
            LastActivityFormat.Day.Yesterday -> context.getString(R.string.activity_summary_yesterday)
            is LastActivityFormat.Day.Text -> day.text
        }

        // The sub-line joins type label, day text and clock time through one localized format
        // string.
        subLineView.text = context.getString(
            R.string.widget_last_activity_subline__type_day_time,
            typeLabel, dayStr, DateTimeUtils.formatTime(start.hour, start.minute))

        val sizes = statSizes(variant)

        // Without a distance, only the cardio stats make sense
        val group = LastActivityFormat.group(workout.kind).takeIf { it == LastActivityFormat.Group.CARDIO
            || (workout.distanceMeters ?: 0f) > 0f
        } ?: LastActivityFormat.Group.CARDIO
        val statKinds = when (group) {
            LastActivityFormat.Group.CARDIO -> listOf(LastActivityFormat.StatKind.DURATION, LastActivityFormat.StatKind.CALORIES, LastActivityFormat.StatKind.AVG_HR)
            LastActivityFormat.Group.CYCLING -> listOf(LastActivityFormat.StatKind.DISTANCE, LastActivityFormat.StatKind.DURATION, LastActivityFormat.StatKind.SPEED)
            LastActivityFormat.Group.RUNNING -> listOf(LastActivityFormat.StatKind.DISTANCE, LastActivityFormat.StatKind.DURATION, LastActivityFormat.StatKind.PACE)
        }
        // Each stat kind becomes a value-and-label pair; a null value is later drawn as the
        // empty-value text in the secondary color.
        val stats = statKinds.map { kind ->
            val statLanguage = GBApplication.getLanguage()
            val imperial = GBApplication.getPrefs().distanceUnit == DistanceUnit.IMPERIAL
            // A zero duration becomes null, so duration, pace and speed all show placeholders and
            // never divide by zero.
            val durationSec = workout.durationSec.takeIf { it > 0 }
            val valueFormatter = WorkoutValueFormatter()

            fun statValue(value: String, unit: String): CharSequence =
                withUnit(sizes, context, value, valueFormatter.getDisplayUnitLabel(unit))

            when (kind) {
                LastActivityFormat.StatKind.DISTANCE -> StatText(
                    workout.distanceMeters?.let { distance ->
                        val km = if (imperial) distance / 1609.344 else distance / 1000.0
                        // Two decimals below 10 and one from 10 on, e.g. 5000 m gives 5.00 and 12
                        // 345 m gives 12.3.
                        val fmt = if (km < 10) "0.00" else "0.0"
                        statValue(DecimalFormat(fmt, DecimalFormatSymbols(statLanguage)).format(km), "km")
                    },
                    context.getString(R.string.distance)
                )

                LastActivityFormat.StatKind.DURATION -> StatText(
                    durationSec?.let { sec ->
                        val h = sec / 3600
                        // Splits seconds into hours, minutes and seconds; 1665 s gives "27:45",
                        // and 3725 s gives "1:02:05".
                        val m = (sec % 3600) / 60
                        val s = sec % 60
                        if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s)
                        else "%d:%02d".format(Locale.ROOT, m, s)
                    },
                    context.getString(R.string.activity_detail_duration_label)
                )

                LastActivityFormat.StatKind.PACE -> StatText(
                    if (workout.distanceMeters != null && durationSec != null) {
                        val km = if (imperial) workout.distanceMeters / 1609.344 else workout.distanceMeters / 1000.0
                        // Seconds per distance unit, rounded; 1665 s over 5.0 gives 333, shown as
                        // "5:33".
                        val pace = (durationSec / km).roundToLong()
                        statValue("%d:%02d".format(Locale.ROOT, pace / 60, pace % 60), "seconds_km")
                    } else {
                        null
                    },
                    context.getString(R.string.Pace)
                )

                LastActivityFormat.StatKind.SPEED -> StatText(
                    if (workout.distanceMeters != null && durationSec != null) {
                        val km = if (imperial) workout.distanceMeters / 1609.344 else workout.distanceMeters / 1000.0
                        // Distance divided by hours; 5.0 over 1665/3600 h gives 10.81, shown as
                        // "10.8".
                        statValue(DecimalFormat("0.0", DecimalFormatSymbols(statLanguage)).format(km / (durationSec / 3600.0)), "km_h")
                    } else {
                        null
                    },
                    context.getString(R.string.Speed)
                )

                LastActivityFormat.StatKind.CALORIES -> StatText(
                    workout.calories?.let { statValue(it.toString(), "calories_unit") },
                    context.getString(R.string.calories)
                )

                LastActivityFormat.StatKind.AVG_HR -> StatText(
                    workout.avgHr?.let { statValue(it.toString(), "bpm") },
                    context.getString(R.string.widget_last_activity_avg_hr)
                )
            }
        }

        // Only the value and label of each stat are passed on, in the order of statKinds.
        view.renderStats(sizes, stats.map { it.value to it.label })
        // The zone bar is fed only on the large variant; the wide variant gets null, which hides
        // or skips it.
        view.renderZones(workout.takeIf { variant.id == WidgetVariant.METRIC_LARGE.id })
        // Screen readers hear each label with its value, or with the empty-value text when the
        // value is missing.
        val a11yStats = stats.joinToString(", ") { stat ->
            "${stat.label} ${stat.value ?: context.getString(R.string.stats_empty_value)}"
        }
        view.contentDescription = context.getString(R.string.widget_last_activity_description, *listOf(widgetTitle, nameView.text, subLineView.text, a11yStats).toTypedArray())
    }

    /**
     * Clears the tag so that a click during loading takes the device-chooser path in onClick.
     */
    override fun bindLoading(view: View, variant: WidgetVariant, editor: WidgetConfig) {
        val context = view.context
        val title = editor.title(context, label)
        renderHeader(view, title, icon)
        view.tag = null

        // Calling without an icon draws a bare track-colored circle and removes any earlier icon.
        view.renderBadge(bgColor = MaterialColors.getColor(view, R.attr.gauge_track))
        view.findViewById<View>(R.id.last_activity_name).visibility = View.GONE
        view.findViewById<View>(R.id.last_activity_subline).visibility = View.GONE
        view.findViewById<View>(R.id.last_activity_name_placeholder).visibility = View.VISIBLE
        view.findViewById<View>(R.id.last_activity_subline_placeholder).visibility = View.VISIBLE

        // Three cells with null values keep the row height stable and show empty-value text while
        // data loads.
        view.renderStats(statSizes(variant), List(3) { Pair<CharSequence?, String>(null, "") })
        view.renderZones(null)
        view.contentDescription = null
    }

    /**
     * Three routes: an assembled workout opens its own detail screen, a summary whose device is
     * still known opens the workout details, and anything else asks for a device and opens its
     * summary list.
     */
    override fun onClick(view: View, variant: WidgetVariant, editor: WidgetConfig, colorA: Int) {
        val context = view.context
        val workout = view.tag as? Workout
        workout?.unifiedWorkout?.let { uw ->
            context.startActivity(VitaBridgeWorkoutDetailActivity.createIntent(context, uw))
            return
        }
        // Looks the device up again by address at click time, because the Workout stores only the
        // address.
        val device = workout?.run { GBApplication.app().deviceManagerInstance.getDeviceByAddress(deviceAddress) }
        if (workout != null && device != null)
            context.startActivity(
                Intent(context, WorkoutDetailsActivity::class.java).apply {
                    // Passes the summary id and the device found at click time.
                    putExtra("workout_id", workout.id)
                    putExtra("device", device)
                })
    }

    /**
     * Any variant other than METRIC_LARGE uses the wide sizes.
     */
    private fun statSizes(variant: WidgetVariant): StatSizes =
        if (variant.id == WidgetVariant.METRIC_LARGE.id) LARGE_STATS else WIDE_STATS

    /**
     * Appends a thin space and the unit, then shrinks the unit by unitSp/valueSp (11/17 ≈ 0.65
     * wide, 12/21 ≈ 0.57 large) and tints it.
     */
    private fun withUnit(sizes: StatSizes, context: Context, value: String, unit: String): SpannableStringBuilder =
        SpannableStringBuilder(value).append('\u2009').also { builder ->
            val start = builder.length
            builder.append(unit)
            builder.setSpan(
                RelativeSizeSpan(sizes.unitSp / sizes.valueSp),
                start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(
                ForegroundColorSpan(MaterialColors.getColorOrNull(context, R.attr.colorOnSurfaceVariant) ?: 0),
                start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    /**
     * A null value means the stat could not be computed from the workout.
     */
    private data class StatText(val value: CharSequence?, val label: String)

    /**
     * Draws the oval badge behind the icon; the icon is set only when both a drawable and a tint
     * are given.
     */
    private fun View.renderBadge(bgColor: Int, @DrawableRes icon: Int? = null, @ColorInt iconTint: Int? = null) {
        val badge = GradientDrawable().apply { shape = GradientDrawable.OVAL
            setColor(bgColor) }
        findViewById<View>(R.id.last_activity_badge).background = badge

        val iconView = findViewById<ImageView>(R.id.last_activity_icon)
        if (icon != null && iconTint != null) {
            iconView.setImageResource(icon)
            iconView.setColorFilter(iconTint)
        } else
            iconView.setImageDrawable(null)
    }

    /**
     * Rebuilds the stat row from scratch on each call, so repeated binds do not stack cells.
     */
    private fun View.renderStats(sizes: StatSizes, stats: List<Pair<CharSequence?, String>>) {
        val container = findViewById<LinearLayout>(R.id.last_activity_stats)
        container.removeAllViews()
        container.visibility = if (stats.isEmpty()) View.GONE else View.VISIBLE

        val inflater = LayoutInflater.from(container.context)
        val density = container.resources.displayMetrics.density
        val gapPx = (sizes.gapDp * density).roundToInt()
        val emptyColor = MaterialColors.getColor(container, R.attr.textColorSecondary)
        val valueColor = MaterialColors.getColor(container, R.attr.colorOnSurface)

        stats.forEachIndexed { index, stat ->
            val cell = inflater.inflate(R.layout.dashboard_widget_stat, container, false)
            val value = cell.findViewById<TextView>(R.id.stat_value)
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizes.valueSp)
            value.text = stat.first ?: container.context.getString(R.string.stats_empty_value)
            value.setTextColor(if (stat.first != null) valueColor else emptyColor)

            val label = cell.findViewById<TextView>(R.id.stat_label)
            label.text = stat.second
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizes.labelSp)
            (label.layoutParams as LinearLayout.LayoutParams).topMargin =
                (sizes.labelTopDp * density).roundToInt()
            // Zero width with weight 1 gives every cell an equal share of the row.
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            // The gap goes after every cell but the last, so there is no trailing margin.
            if (index < stats.lastIndex) params.marginEnd = gapPx
            container.addView(cell, params)
        }
    }

    /**
     * Draws the heart-rate zone bar and the dominant-zone line, or hides the block.
     */
    private fun View.renderZones(workout: Workout?) {
        // Layouts without the zone block return at once.
        val block = findViewById<View>(R.id.last_activity_zones_block) ?: return
        val row = findViewById<LinearLayout>(R.id.last_activity_zones)
        row.removeAllViews()

        val hrPerSec = workout?.zoneSeconds
        val hrPerSecKnown = hrPerSec?.sum() ?: 0f
        // The bar is hidden with no zone data, a workout shorter than 60 s, or no time recorded in
        // or below the zones.
        if (workout == null || hrPerSec == null || workout.durationSec < 60
            || workout.belowZonesSeconds + hrPerSecKnown <= 0f)
        {
            block.visibility = View.GONE
            return
        }
        block.visibility = View.VISIBLE

        val context = row.context
        // On a tie the highest zone wins
        val dominant: Int? = hrPerSec.indices
            .lastOrNull { hrPerSec[it] > 0f && hrPerSec[it] == hrPerSec.max() }
        findViewById<TextView>(R.id.last_activity_dominant_zone).text =
            dominant?.let { zone ->
                val secs = hrPerSec[zone].roundToLong()
                val h = secs / 3600
                // Same hours, minutes and seconds layout as the duration stat; 694 s gives
                // "11:34".
                val time = (if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, (secs % 3600) / 60, secs % 60)
                else "%d:%02d".format(Locale.ROOT, (secs % 3600) / 60, secs % 60))
                // Slots are zero-based, so the shown zone number is the index plus one.
                context.getString(R.string.last_activity_dominant_zone, zone + 1, time)
            }
            ?: context.getString(R.string.stats_empty_value)

        val density = row.resources.displayMetrics.density
        val r = 4f * density
        val gapPx = (2f * density).roundToInt()

        // The same distinct non-zero HR_ZONES values that defined the slots in loadData, so index
        // i here matches slot i and is used as a color resource.
        val zoneColors = ActivitySummaryEntries.HR_ZONES.values
            .filterNot { it == 0 }
            .distinct()

        // Each zone with time becomes a segment weighted by its seconds. If only below-zone time
        // exists, one full track-colored segment is drawn instead.
        val segments = if (hrPerSecKnown > 0f)
            hrPerSec.indices
                .filter { hrPerSec[it] > 0f }
                .map { context.getColor(zoneColors[it]!!) to hrPerSec[it] }
        else
            listOf(MaterialColors.getColor(row, R.attr.gauge_track) to 1f)

        segments.forEachIndexed { index, (color, flex) ->
            val leftR = if (index == 0) r else 0f
            val rightR = if (index == segments.lastIndex) r else 0f
            val drawable = GradientDrawable().apply {
                setColor(color)
                // Corner pairs run top-left, top-right, bottom-right, bottom-left, so the rounded
                // ends are swapped in right-to-left layouts.
                cornerRadii = if (row.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                    floatArrayOf(rightR, rightR, leftR, leftR, leftR, leftR, rightR, rightR)
                else
                    floatArrayOf(leftR, leftR, rightR, rightR, rightR, rightR, leftR, leftR)
            }
            val segment = View(context).apply { background = drawable }
            // Width comes from the weight alone, so a segment's share of the bar equals its share
            // of the zone seconds.
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, flex)
            if (index > 0) params.marginStart = gapPx
            row.addView(segment, params)
        }
    }
}
