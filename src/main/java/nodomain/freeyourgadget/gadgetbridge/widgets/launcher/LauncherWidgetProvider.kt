/*
 * The home-screen widget: the system asks it to update, and LauncherWidgetWorker renders each
 * widget's tile into a picture the launcher shows. The tile is drawn as on the dashboard, at the
 * size the launcher gives the widget; a tap opens the app.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.launcher

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.material.color.MaterialColors
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlin.math.roundToInt
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

class LauncherWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        LauncherWidgetWorker.update(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        LauncherWidgetWorker.update(context, intArrayOf(appWidgetId))
    }

    override fun onEnabled(context: Context) {
        scheduleMidnight(context, ExistingWorkPolicy.KEEP)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { LauncherWidgetStore.remove(it) }
    }

    override fun onDisabled(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(MIDNIGHT_WORK)
    }
}

/** What a home-screen widget shows: no device to show data of, or the loaded data. */
sealed class LauncherContent {
    object NoDevices : LauncherContent()
    data class Ready(val data: Any?) : LauncherContent()
}

private const val MIDNIGHT_WORK = "launcher_widget_midnight"

/** Refreshes every home-screen widget just after the next midnight; the run schedules the next one. */
fun scheduleMidnight(context: Context, policy: ExistingWorkPolicy) {
    val now = ZonedDateTime.now()
    val midnight = LocalDate.now().plusDays(1).atStartOfDay(now.zone).plusMinutes(1)
    val request = OneTimeWorkRequestBuilder<LauncherWidgetWorker>()
        .setInitialDelay(Duration.between(now, midnight))
        .setInputData(workDataOf("midnight" to true))
        .build()
    WorkManager.getInstance(context).enqueueUniqueWork(MIDNIGHT_WORK, policy, request)
}

/** The size of [appWidgetId] on the launcher in dp (width, height), or null when the launcher gave none. */
private fun launcherSizeDp(context: Context, appWidgetId: Int): Pair<Int, Int>? {
    val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId) ?: return null
    val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
    val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
    return if (width > 0 && height > 0) width to height else null
}

/**
 * The variant [appWidgetId] shows: the chosen one, else (automatic) the one whose shape fits the
 * widget's size best: full width from 250 dp, then the tallest that fits its height.
 */
fun variantFor(context: Context, appWidgetId: Int, widget: GBWidget, binding: LauncherWidgetStore.Binding): WidgetVariant {
    binding.variantId?.let { return widget.variant(it) }
    val (width, height) = launcherSizeDp(context, appWidgetId) ?: return widget.variants.first()
    val columns = if (width >= 250) 6 else 3
    val candidates = widget.variants.filter { it.width == columns }.ifEmpty { widget.variants }
    return candidates.filter { it.heightDp <= height }.maxByOrNull { it.heightDp }
        ?: candidates.minBy { it.heightDp }
}

/** The views of [appWidgetId]: [widget]'s tile in [variant] drawn with [content], or the no-device text. */
fun render(
    context: Context,
    appWidgetId: Int,
    widget: GBWidget,
    variant: WidgetVariant,
    config: WidgetConfig,
    content: LauncherContent,
): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.launcher_widget)
    val open = PendingIntent.getActivity(
        context, appWidgetId, Intent(context, ControlCenterv2::class.java), PendingIntent.FLAG_IMMUTABLE,
    )
    views.setOnClickPendingIntent(R.id.launcher_widget_root, open)
    when (content) {
        LauncherContent.NoDevices -> {
            views.setTextViewText(R.id.launcher_widget_text, context.getString(R.string.widget_no_devices))
            views.setViewVisibility(R.id.launcher_widget_text, View.VISIBLE)
            views.setViewVisibility(R.id.launcher_widget_image, View.GONE)
        }
        is LauncherContent.Ready -> {
            views.setImageViewBitmap(R.id.launcher_widget_image, drawTile(context, appWidgetId, widget, variant, config, content.data))
            views.setViewVisibility(R.id.launcher_widget_image, View.VISIBLE)
            views.setViewVisibility(R.id.launcher_widget_text, View.GONE)
        }
    }
    return views
}

/** [widget]'s tile bound to [data], drawn into a bitmap of the widget's size. */
private fun drawTile(context: Context, appWidgetId: Int, widget: GBWidget, variant: WidgetVariant, config: WidgetConfig, data: Any?): Bitmap {
    val themed = ContextThemeWrapper(context, R.style.AppTheme)
    val density = context.resources.displayMetrics.density
    val (widthDp, heightDp) = launcherSizeDp(context, appWidgetId) ?: ((variant.width * 60) to variant.heightDp)
    val width = (widthDp * density).roundToInt()
    val height = (heightDp * density).roundToInt()
    val frame = FrameLayout(themed)
    frame.setBackgroundColor(MaterialColors.getColor(themed, com.google.android.material.R.attr.colorSurfaceContainer, 0))
    val tile = widget.createView(LayoutInflater.from(themed), frame, variant)
    frame.addView(tile)
    widget.bind(tile, variant, config, data)
    frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    frame.layout(0, 0, width, height)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    frame.draw(Canvas(bitmap))
    return bitmap
}
