/*
 * refreshTodaySteps, moved here from LauncherWidgetWorkerHelpers.kt (whose other helper waits for
 * the workout statistics classes): it reloads today's steps into the shared cache on
 * VitaBridgeNotificationBuilder and rebuilds the notification only when the count changed.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.launcher

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeNotificationBuilder

/**
 * Loads today's step count from the database into the notification builder's cache and,
 * if it differs from [previousSteps], refreshes the notification on the main dispatcher.
 */
internal suspend fun refreshTodaySteps(today: LocalDate, previousSteps: Int, context: Context) {
    // The finally clears refreshInFlight whether the database load returns or throws, so the flag
    // never stays set after this call.
    val freshSteps: Int? = try {
        VitaBridgeNotificationBuilder.loadTodayStepsFromDb(today).also { steps ->
            if (steps != null) {
                VitaBridgeNotificationBuilder.cachedSteps = steps
                VitaBridgeNotificationBuilder.cachedDay = today
                VitaBridgeNotificationBuilder.refreshedAtMs = VitaBridgeNotificationBuilder.clockMs()
            }
        }
    } finally {
        VitaBridgeNotificationBuilder.refreshInFlight.set(false)
    }
    // The notification is rebuilt only on a real change: with previousSteps 5000, a fresh 5000 or
    // a null does nothing, while 5200 triggers a rebuild.
    if (freshSteps != null && freshSteps != previousSteps) {
        withContext(Dispatchers.Main) { VitaBridgeNotificationBuilder.rebuild(context) }
    }
}
