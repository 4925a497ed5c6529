/*
 * Runs one load-and-render pass for the metric detail screen inside a coroutine. The repository
 * load is awaited first. The scope is then checked so a cancelled job never renders. Render runs
 * only when the payload is not equal to activity.rendered.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.LocalDate

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDetailPayload
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDetailRange
import nodomain.freeyourgadget.vitabridge.R

/** Loads the detail for [date] and renders it unless the same payload is already shown. */
internal suspend fun reloadMetricDetail(
    activity: VitaBridgeMetricDetailActivity,
    date: LocalDate,
    requestedRange: MetricDetailRange,
    forceRefresh: Boolean,
    scope: CoroutineScope,
    cached: MetricDetailPayload?,
    current: MetricDetailPayload?,
) {
    try {
        val payload = activity.repository.load(
            activity,
            activity.cardId,
            date,
            requestedRange,
            forceRefresh,
        )
        scope.ensureActive()
        if (payload != activity.rendered) {
            activity.render(payload)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general handler so it is neither logged nor shown as
        // a load failure.
        throw e
    } catch (error: Exception) {
        // Failures are logged with the card id and the exception, whether or not a message
        // follows.
        VitaBridgeMetricDetailActivity.LOG.warn("Unable to load metric detail for {}", activity.cardId, error)
        // Only report the failure when nothing is shown yet.
        if (cached == null && current == null && activity.rendered == null) {
            activity.showMessage(R.string.statistics_load_failed)
        }
    }
}
