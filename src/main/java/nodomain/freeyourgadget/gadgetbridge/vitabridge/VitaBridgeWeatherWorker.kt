/*
 * Runs the weather fetch and push as a WorkManager job. doWork reads the trigger from the input
 * data, takes the stored coordinates and name from Options, and calls fetchAndPushBlocking on the
 * IO dispatcher, because that call blocks.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Weather push driven by WorkManager.
 *
 * Delegates the actual fetch+push to [fetchAndPushBlocking], which itself
 * re-evaluates the [VitaBridgeWeatherPolicy] push-gate, so an individual run
 * can still be a no-op.
 */
class VitaBridgeWeatherWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The value must be a Trigger constant name; when it is absent, the run counts as a
        // scheduled poll.
        val trigger = inputData.getString("trigger")
            ?.let { VitaBridgeWeatherPolicy.Trigger.valueOf(it) }
            ?: VitaBridgeWeatherPolicy.Trigger.SCHEDULED_POLL
        fetchAndPushBlocking(applicationContext, Options.getLat(applicationContext), Options.getLng(applicationContext), Options.getLocationName(applicationContext), trigger)
        // The fetch result is ignored, so a skipped or failed push still ends as success, and
        // WorkManager does not retry it.
        Result.success()
    }

    companion object {
        @JvmField
        val mutex = Mutex()
    }
}
