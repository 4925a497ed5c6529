/*
 * Builds the weather section of a settings page and drives location lookups and weather refreshes
 * from it. render adds the auto-weather toggle, location picker, interval selector and refresh row
 * to a container, and keeps the location and last-push TextViews so updateSummaries can rewrite
 * them later. Location state lives in shared preferences plus the in-memory pendingLocation, which
 * blocks new location or refresh requests until finishLocation clears it. A refresh with device
 * location enabled or no saved coordinates first goes through locate, and finishLocation then
 * resumes it by launching refreshWeather on the lifecycle scope.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.SharedPreferences
import android.text.InputType
import android.text.format.DateFormat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.preference.PreferenceManager
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLocationHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeatherPolicy
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeatherWorker
import nodomain.freeyourgadget.vitabridge.R
import java.util.Date

class VitaBridgeWeatherSettings(
    val context: Context,
    val page: VitaBridgePage,
    val scope: LifecycleCoroutineScope,
    val requestLocationPermission: () -> Unit,
) {
    /**
     * Opens the default preference file by name, so the keys read here are the ones a
     * PreferenceManager default store holds.
     */
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Non-null while a location fetch runs or waits for permission; it blocks showLocationOptions
     * and refreshNow and switches the location summary to a pending text.
     */
    var pendingLocation: LocationAction? = null
    /**
     * True from launching refreshWeather until it returns, so repeated taps cannot start
     * overlapping refreshes.
     */
    var refreshing = false
    /**
     * Null until render runs; updateSummaries uses safe calls, so it does nothing before then.
     */
    var locationView: TextView? = null
    var lastPushView: TextView? = null

    fun render(container: LinearLayout): Map<VitaBridgeSettingsSearchIndex.Entry, View> {
        val weatherEnabled = prefs.getBoolean("vitabridge_builtin_weather", false)
        val weatherChildren = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (weatherEnabled) View.VISIBLE else View.GONE
        }
        // The toggle's parent is taken as the whole row for the search map.
        val autoRow = page.toggle(
            container,
            context.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.WEATHER_AUTO),
            weatherEnabled,
            context.getString(R.string.vb_settings_weather_auto_summary),
        ) { isChecked ->
            prefs.edit().putBoolean("vitabridge_builtin_weather", isChecked).apply()
            weatherChildren.visibility = if (isChecked) View.VISIBLE else View.GONE
            // Switching on refreshes at once (and schedules the poll); switching off hides the
            // interval row and cancels the scheduled poll.
            if (isChecked) refreshNow() else VitaBridgeWeatherWorker.enqueue(context, VitaBridgeWeatherPolicy.Trigger.SCHEDULED_POLL)
        }.parent as View

        container.addDivider()
        locationView = page.choiceRow(
            container,
            context.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.WEATHER_LOCATION),
            locationSummary(),
            context.getString(R.string.vb_settings_weather_location_hint),
        ) { showLocationOptions() }
        // choiceRow returns the summary TextView, so the row itself is fetched as the child just
        // appended.
        val locationRow = container.getChildAt(container.childCount - 1)

        // Only the interval row sits inside this group; the location and refresh rows stay visible
        // when the toggle is off.
        container.addView(weatherChildren)
        weatherChildren.addDivider()
        val hourValues = listOf(60, 120, 240)
        val hourLabels = hourValues.map { minutes ->
            context.getString(R.string.vb_settings_weather_hour_option, minutes / 60)
        }
        // A stored interval outside the list, such as 90, gives indexOf -1, so the 1-hour option
        // shows as selected without being saved.
        val activeHour = hourValues.indexOf(VitaBridgeWeatherWorker.getIntervalMinutes(context)).takeIf { it >= 0 } ?: 0
        val intervalRow = page.segmentedRow(
            weatherChildren,
            context.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.WEATHER_INTERVAL),
            hourLabels,
            activeHour,
            null,
            true,
        ) { index -> saveInterval(hourValues[index]) }

        container.addDivider()
        lastPushView = page.actionRow(
            container,
            context.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.WEATHER_REFRESH),
            context.getString(R.string.vb_settings_weather_refresh_action),
            lastPushSummary(),
        ) { refreshNow() }
        val refreshRow = container.getChildAt(container.childCount - 1)
        return mapOf(
            VitaBridgeSettingsSearchIndex.Entry.WEATHER_AUTO to autoRow,
            VitaBridgeSettingsSearchIndex.Entry.WEATHER_LOCATION to locationRow,
            VitaBridgeSettingsSearchIndex.Entry.WEATHER_INTERVAL to intervalRow,
            VitaBridgeSettingsSearchIndex.Entry.WEATHER_REFRESH to refreshRow,
        )
    }

    /**
     * Stores the interval and reschedules only when built-in weather is on; otherwise the new
     * value just waits.
     */
    private fun saveInterval(minutes: Int) {
        VitaBridgeWeatherWorker.setIntervalMinutes(context, minutes)
        updateSummaries()
        if (prefs.getBoolean("vitabridge_builtin_weather", false)) {
            VitaBridgeWeatherWorker.enqueue(context, VitaBridgeWeatherPolicy.Trigger.SCHEDULED_POLL)
        }
    }

    fun updateSummaries() {
        locationView?.text = locationSummary()
        lastPushView?.text = lastPushSummary()
    }

    fun lastPushSummary(): String {
        val (millis, city) = VitaBridgeWeatherWorker.getLastPushSummary(context)
        // A timestamp of zero or less means no push has happened yet.
        if (millis <= 0L) return context.getString(R.string.vb_settings_weather_never)
        val date = Date(millis)
        val time = "${DateFormat.getDateFormat(context).format(date)} " +
                DateFormat.getTimeFormat(context).format(date)
        // With the city of that push, both the city and the formatted time go into one string
        // resource.
        return if (city.isNullOrBlank()) time else context.getString(R.string.vb_settings_weather_last, city, time)
    }

    fun locationSummary(): String {
        // A pending lookup outranks every other state.
        if (pendingLocation != null) return context.getString(R.string.vb_ui_s_1d6a3bfa)
        if (prefs.getBoolean("use_updated_location_if_available", false)) {
            return context.getString(R.string.vb_settings_weather_auto_location)
        }
        val coordinates = VitaBridgeWeatherWorker.savedCoordinates(prefs)
            ?: return context.getString(R.string.vb_settings_weather_no_location)
        // Shows the stored pair as raw numbers, for example "52.5, 13.4".
        return "${coordinates.first}, ${coordinates.second}"
    }

    private fun showLocationOptions() {
        if (pendingLocation != null) return
        // List positions match dialog item indices; the stop option is appended only while device
        // location is on.
        val actions = buildList<Pair<Int, () -> Unit>> {
            add(R.string.vb_settings_weather_auto_location to {
                prefs.edit().putBoolean("use_updated_location_if_available", true).apply()
                locate(LocationAction.UPDATE)
            })
            add(R.string.vb_settings_weather_get_location to { locate(LocationAction.UPDATE) })
            add(R.string.vb_ui_s_b3421759 to { editCoordinates() })
            if (prefs.getBoolean("use_updated_location_if_available", false)) {
                add(R.string.vb_settings_weather_stop_location to {
                    prefs.edit().putBoolean("use_updated_location_if_available", false).apply()
                    updateSummaries()
                })
            }
        }
        // Preselects the first item when device location is on, otherwise nothing.
        val selected = if (prefs.getBoolean("use_updated_location_if_available", false)) 0 else -1

        VitaBridgeDialogs.showSingleChoice(
            context,
            context.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.WEATHER_LOCATION),
            actions.map { VitaBridgeDialogs.ChoiceItem(context.getText(it.first), null) },
            selected,
        ) { which -> actions[which].second() }
    }

    private fun editCoordinates() {
        // Accepts a comma as decimal separator, so " 48,15 " parses as 48.15; anything non-numeric
        // gives null.
        fun coordinate(value: String): Double? = value.trim().replace(',', '.').toDoubleOrNull()

        // The validator returns null when valid; a latitude of 95 falls outside -90..90 and yields
        // the error text.
        fun field(label: Int, key: String, range: ClosedFloatingPointRange<Double>, error: Int) =
            VitaBridgeDialogs.InputFieldSpec(
                context.getText(label),
                initialText = prefs.getString(key, null).orEmpty(),
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL,
                validator = { value: String ->
                    if (coordinate(value)?.let { it in range } == true) null else context.getText(error)
                },
            )

        VitaBridgeDialogs.showMultiTextInput(
            context,
            context.getText(R.string.vb_ui_s_b3421759),
            specs = listOf(
                field(R.string.vb_ui_s_7e9f7787, "location_latitude", -90.0..90.0, R.string.vb_ui_s_1dbc7aa2),
                field(R.string.vb_ui_s_7cfa2fed, "location_longitude", -180.0..180.0, R.string.vb_ui_s_c2d5df8c),
            ),
            positiveText = context.getText(R.string.vb_ui_s_fadf24db),
        ) { values ->
            val latitude = coordinate(values[0]) ?: return@showMultiTextInput
            // Values are parsed again in the callback; an unparsable one ends it without saving.
            val longitude = coordinate(values[1]) ?: return@showMultiTextInput
            // Clearing the device-location flag makes locationSummary and refreshNow use these
            // manual coordinates.
            prefs.edit()
                .putBoolean("use_updated_location_if_available", false)
                .putString("location_latitude", latitude.toString())
                .putString("location_longitude", longitude.toString())
                .apply()
            updateSummaries()
        }
    }

    // Without permission the action stays pending while the host asks for it.
    fun locate(action: LocationAction) {
        // Set before the permission check so the row shows the pending text at once.
        pendingLocation = action
        updateSummaries()
        if (VitaBridgeLocationHelper.hasLocationPermission(context)) {
            val appContext = context.applicationContext
            // The callback passes its error, null or not, straight to finishLocation.
            VitaBridgeLocationHelper.requestFreshLocation(appContext) { error -> finishLocation(action, error) }
            return
        }
        requestLocationPermission()
    }

    /**
     * Always clears the pending state; for REFRESH the refresh runs even after a location error,
     * using whatever coordinates are stored, while for UPDATE an error is only shown as a toast
     * and nothing is enqueued.
     */
    fun finishLocation(action: LocationAction, error: String?) {
        pendingLocation = null
        updateSummaries()
        if (action == LocationAction.REFRESH) {
            refreshing = true
            scope.launch { refreshWeather() }
            return
        }
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            return
        }
        VitaBridgeWeatherWorker.enqueue(context, VitaBridgeWeatherPolicy.Trigger.SCHEDULED_POLL)
    }

    private fun refreshNow() {
        // Ignored while a refresh runs or a location lookup is pending.
        if (refreshing || pendingLocation != null) return
        val useInternal = prefs.getBoolean("use_updated_location_if_available", false)
        // With device location on, or off with no saved coordinates, a fresh location is fetched
        // first; off with saved coordinates refreshes directly.
        if (useInternal || VitaBridgeWeatherWorker.savedCoordinates(prefs) == null) {
            locate(LocationAction.REFRESH)
            return
        }
        refreshing = true
        scope.launch { refreshWeather() }
    }

    private suspend fun refreshWeather() {
        // runCatching swallows any failure, so refreshing is always reset and the summary shows
        // the latest stored push result.
        runCatching { VitaBridgeWeatherWorker.runAndSchedule(context) }
        refreshing = false
        updateSummaries()
    }

    /**
     * UPDATE fetches a location and then enqueues a scheduled poll; REFRESH continues into an
     * immediate weather refresh.
     */
    enum class LocationAction { UPDATE, REFRESH }
}
