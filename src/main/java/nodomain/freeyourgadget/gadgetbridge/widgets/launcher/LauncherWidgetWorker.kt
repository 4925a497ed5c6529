/*
 * Refreshes home-screen launcher widgets from a background coroutine worker. doWork picks the
 * widget ids, builds one shared dashboard time window, and runs update for each id in parallel.
 * update then goes through several steps: it looks up the stored binding and the widget type,
 * builds a WidgetConfig from per-instance and global preferences, loads data, renders RemoteViews
 * on the main dispatcher and pushes them to AppWidgetManager.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.launcher

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.DateTimeUtils
import nodomain.freeyourgadget.gadgetbridge.util.Prefs
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetRegistry
import org.slf4j.LoggerFactory

/**
 * Renders configured launcher widgets and pushes them to their home-screen slots.
 *
 * Widgets without a stored configuration or with an unknown widget type are skipped.
 */
class LauncherWidgetWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    // Fan out via coroutines, one per widget, within a single worker run.
    override suspend fun doWork(): Result {
        // Ids passed in the input data take priority; otherwise every id bound to
        // LauncherWidgetProvider is used, and an empty array makes the run a no-op.
        val ids = inputData.getIntArray("app_widget_ids")
            ?: AppWidgetManager.getInstance(applicationContext)
                ?.getAppWidgetIds(ComponentName(applicationContext, LauncherWidgetProvider::class.java))
            ?: IntArray(0)
        LOG.debug("Updating launcher widgets {}", ids.contentToString())

        val today = LocalDate.now()
        // End of today (23:59:59.999…) in the system zone, as epoch seconds; the window's start is
        // derived from it with DateTimeUtils.shiftDays and -1.
        val toSec = today.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toEpochSecond().toInt()
        val query = DashboardQuery(
            timestampFrom = DateTimeUtils.shiftDays(toSec, -1),
            timestampTo = toSec,
        )

        // coroutineScope returns only after every launched update finishes, so the midnight
        // rescheduling below always runs after all widgets are rendered.
        coroutineScope {
            for (appWidgetId in ids) {
                launch { update(appWidgetId, query) }
            }
        }

        // Re-anchor the midnight chain only when the trigger came from the
        // post-midnight refresh path.
        val isMidnightTrigger = inputData.keyValueMap["midnight"] as? Boolean ?: false
        // With APPEND_OR_REPLACE, WorkManager chains the new work after any existing unique work
        // of that name, or replaces it if that work failed or was cancelled.
        if (isMidnightTrigger) scheduleMidnight(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
        return Result.success()
    }

    private suspend fun update(appWidgetId: Int, query: DashboardQuery) {
        val ctx = applicationContext
        // An unconfigured id is skipped, and its widget keeps whatever views it last showed.
        val binding = LauncherWidgetStore.get(appWidgetId) ?: run {
            LOG.warn("Launcher widget {} is not configured", appWidgetId)
            return
        }

        val widget = WidgetRegistry.byId(binding.instance.typeId) ?: run {
            LOG.warn("Unknown widget type {} for launcher widget {}", binding.instance.typeId, appWidgetId)
            return
        }
        val variant = variantFor(ctx, appWidgetId, widget, binding)

        val prefs = GBApplication.getPrefs()
        val widgetPrefs = Prefs(requireNotNull(GBApplication.getWidgetSharedPrefs(binding.instance.instanceId)))
        // The global dashboard selection defaults to all devices with an empty multiselect set
        // when the preferences are absent.
        val config = WidgetConfig(
            binding.instance,
            widgetPrefs,
            prefs.getBoolean("dashboard_devices_all", true),
            prefs.getStringSet("dashboard_devices_multiselect", emptySet()),
            variant,
        )
        val devices = config.resolveDevices(widget)
        // With no resolved devices, NoDevices content is still rendered, so the widget shows that
        // state instead of stale data.
        val content = if (devices.isEmpty()) {
            LauncherContent.NoDevices
        } else {
            try {
                LauncherContent.Ready(widget.loadData(WidgetQuery(query, devices), config))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LOG.error("Failed to load data for launcher widget {}", appWidgetId, e)
                // A load failure skips rendering entirely, leaving the previous views in place.
                return
            }
        }
        LOG.debug("Loaded launcher widget {} ({}, {}): {}", appWidgetId, widget.id, variant.id, content::class.simpleName)

        // RemoteViews are built on the main dispatcher.
        val views = withContext(Dispatchers.Main) {
            render(ctx, appWidgetId, widget, variant, config, content)
        }
        // updateAppWidget replaces the widget's whole view hierarchy with the new RemoteViews.
        AppWidgetManager.getInstance(ctx).updateAppWidget(appWidgetId, views)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(LauncherWidgetWorker::class.java)

        /** Refreshes the launcher widgets with [appWidgetIds] in the background. */
        @JvmStatic
        fun update(context: Context, appWidgetIds: IntArray) {
            val request = OneTimeWorkRequestBuilder<LauncherWidgetWorker>()
                .setInputData(workDataOf("app_widget_ids" to appWidgetIds))
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
