/*
 * Keeps the home-screen widgets current: a change of a setting they show (the dashboard's devices,
 * the user's goals and body, the units) asks for a refresh of all of them.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.launcher

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2PreferenceListener
import nodomain.freeyourgadget.gadgetbridge.util.GBPrefs
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LauncherWidgetUpdateTriggers(private val context: Context) {
    private val listener = ControlCenterv2PreferenceListener(this, 6)

    /** Starts listening to the settings in [PREF_KEYS]. */
    fun start() {
        GBApplication.getPrefs().preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    /** Refreshes every home-screen widget after [delayMs]; a newer request replaces a waiting one. */
    fun requestUpdate(delayMs: Long) {
        val ids = AppWidgetManager.getInstance(context)
            ?.getAppWidgetIds(ComponentName(context, LauncherWidgetProvider::class.java))
        if (ids == null || ids.isEmpty()) return
        val request = OneTimeWorkRequestBuilder<LauncherWidgetWorker>()
            .setInputData(workDataOf("app_widget_ids" to ids))
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("launcher_widget_update", ExistingWorkPolicy.REPLACE, request)
    }

    companion object {
        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(LauncherWidgetUpdateTriggers::class.java)

        /** The settings the widgets show. */
        @JvmField
        val PREF_KEYS: Set<String?> = setOf(
            "dashboard_devices_all", "dashboard_devices_multiselect",
            "fitness_goal", "activity_user_calories_burnt", "activity_user_distance_meters",
            "activity_user_activetime_minutes", "activity_user_goal_hydration_ml",
            "activity_user_gender", "activity_user_height_cm", "activity_user_weight_kg",
            "activity_user_date_of_birth", "activity_user_step_length_cm",
            GBPrefs.UNIT_DISTANCE, GBPrefs.UNIT_WEIGHT, GBPrefs.EXPERIMENTAL_METRICS,
        )
    }
}
