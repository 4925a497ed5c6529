/*
 * The daily energy of one day, opened from the daily energy tile: the total and its resting, NEAT
 * and workout parts, with the BMR method the resting part comes from. The day is given as epoch
 * seconds in "extra_timestamp_sec"; none (0) means today.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.estimateDailyEnergy
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUserProfile
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetRegistry
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.CaloriesWidget
import nodomain.freeyourgadget.vitabridge.R

/**
 * Works out one day's energy and lists it under the page scaffold's title. The day from the intent
 * becomes a widget query over the dashboard devices. A lifecycle coroutine then loads the hourly
 * calories and the day's workouts, passes them with the user profile to estimateDailyEnergy, and
 * adds one text row per figure. A failed load becomes zero hours or no workouts, so the screen
 * still opens.
 */
class VitaBridgeEnergyDetailActivity : AbstractGBActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = VitaBridgePageScaffold.attach(this, getString(R.string.vb_widget_daily_energy)).content
        val zone = ZoneId.systemDefault()
        // A missing or zero extra gives 0, which picks today below; the value is read as an Int,
        // then widened.
        val seconds = intent.getIntExtra("extra_timestamp_sec", 0).toLong()
        val day = if (seconds > 0) Instant.ofEpochSecond(seconds).atZone(zone).toLocalDate() else java.time.LocalDate.now(zone)
        // This is the day's last whole second, because toEpochSecond drops the fraction of
        // LocalTime.MAX; on a day of 24 hours, end - 86399 is its first second.
        val end = day.atTime(LocalTime.MAX).atZone(zone).toEpochSecond().toInt()
        val query = WidgetQuery(DashboardQuery(end - 86399, end), WidgetRegistry.dashboardDevices())
        lifecycleScope.launch {
            // A null result and a thrown error both become 24 zero hours.
            val hourly = runCatching { CaloriesWidget.hourlyKcal(query) ?: FloatArray(24) }.getOrElse { FloatArray(24) }
            val workouts = runCatching {
                VitaBridgeWorkoutAssembler.loadUnifiedWorkouts(this@VitaBridgeEnergyDetailActivity, zone = zone, day = day, endDay = day)
            }.getOrDefault(emptyList())
            // Today counts only the minutes already past, so 14:30 gives 870; any other day counts
            // all 1440.
            val minutes = if (query.isToday) LocalTime.now(zone).let { it.hour * 60 + it.minute } else 24 * 60
            val energy = estimateDailyEnergy(day, loadUserProfile(this@VitaBridgeEnergyDetailActivity), minutes, hourly, workouts, zone)
            val nf = NumberFormat.getInstance()
            // Each row reads as the label, two spaces, then the kcal figure formatted for the
            // default locale, for example 2,345 in an English locale.
            fun row(label: String, kcal: Int) = content.addView(TextView(this@VitaBridgeEnergyDetailActivity).apply {
                text = "$label  ${getString(R.string.widget_value_kcal, nf.format(kcal))}"
                textSize = 16f
                setPadding(0, 12, 0, 12)
            })
            row(day.toString(), energy.totalKcal)
            row(getString(R.string.vb_energy_resting), energy.restingKcal)
            row(getString(R.string.vb_energy_neat), energy.neatKcal)
            row(getString(R.string.vb_energy_workout), energy.workoutKcal)
            content.addView(TextView(this@VitaBridgeEnergyDetailActivity).apply { text = energy.bmrMethod.name })
        }
    }
}
