/*
 * The coroutine that imports the workout files picked in the Workouts tab: each file is read
 * (20 MB at most) and handed to the imported-workout store. The tab then tells how many were
 * imported, already known or unreadable, and turns to the week of the newest imported workout.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.ImportResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeImportedWorkoutStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeWorkoutInboxScanner.readBoundedBytes
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeUpdateUiCheckManually1(
    private val fragment: VitaBridgeWorkoutsFragment,
    private val uris: List<Uri>,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var imported = 0
        var duplicates = 0
        var rejected = 0
        var newestStartMs: Long? = null
        withContext(Dispatchers.IO) {
            for (uri in uris) {
                try {
                    val name = VitaBridgeWorkoutsFragment.resolvePickedFileName(context, uri) ?: "workout"
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBoundedBytes() }
                    if (bytes == null || bytes.isEmpty()) {
                        rejected++
                        continue
                    }
                    when (val result = VitaBridgeImportedWorkoutStore.importBytes(context, bytes, name)) {
                        is ImportResult.Imported -> {
                            imported++
                            newestStartMs = maxOf(newestStartMs ?: Long.MIN_VALUE, result.record.startTimeMs)
                        }
                        is ImportResult.Duplicate -> duplicates++
                        else -> rejected++
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    rejected++
                }
            }
        }
        if (!fragment.isAdded) return
        val message = if (duplicates == 0 && rejected == 0) {
            fragment.getString(R.string.vb_import_toast_imported_many, imported)
        } else {
            fragment.getString(R.string.vb_import_toast_summary, imported, duplicates, rejected)
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        newestStartMs?.let { startMs ->
            fragment.weekReferenceDate = Instant.ofEpochMilli(startMs).atZone(ZoneId.systemDefault()).toLocalDate()
            fragment.reloadData()
        }
    }
}
