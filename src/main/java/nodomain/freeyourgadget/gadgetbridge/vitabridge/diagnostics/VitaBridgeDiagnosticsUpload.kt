/*
 * Stores one diagnostics report on disk and posts it as JSON, keeping the stored copy until the
 * server echoes its report_id. A mutex shared across the process orders read, send and discard, so
 * the check, write, request and delete run as one step. A stored report blocks any different one,
 * while resending the identical body reuses it without rewriting.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics

import android.content.Context
import android.util.AtomicFile
import androidx.preference.PreferenceManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class VitaBridgeDiagnosticsUpload(context: Context) {
    private val httpClient = client

    // The reports server; the vb_diagnostics_server setting can point elsewhere
    private val server = PreferenceManager.getDefaultSharedPreferences(context).getString("vb_diagnostics_server", null)
        ?: "https://api.reports-host.example"

    // Holds the report until the server acknowledges its report_id
    private val pending = AtomicFile(File(context.noBackupFilesDir, "vitabridge-diagnostics-pending.json"))

    suspend fun read(): String? = lock.withLock { readPending() }

    /**
     * Throws if a different report is stored. On a network or acknowledgement failure the file is
     * kept, so calling again with the same body retries it.
     */
    suspend fun send(body: String): String = lock.withLock {
        val existing = readPending()
        if (existing != null && existing != body) {
            throw IOException("Another report is pending")
        }
        if (existing == null) {
            // finishWrite commits the bytes, and failWrite drops the partial write before the
            // error is rethrown.
            val output = pending.startWrite()
            try {
                output.write(body.toByteArray(Charsets.UTF_8))
                pending.finishWrite(output)
            } catch (e: IOException) {
                pending.failWrite(output)
                throw e
            }
        }
        val reportId = JSONObject(body).getString("report_id")
        val response = httpClient.newCall(Request.Builder()
            .url("$server/v1/diagnostics/reports")
            .method("POST", body.toRequestBody("application/json".toMediaType()))
            .build()).execute()
        response.use {
            // Success needs a 2xx status and a response whose report_id matches the one sent.
            if (!it.isSuccessful || JSONObject(it.body?.string() ?: "").optString("report_id") != reportId) {
                throw IOException("Report acknowledgement failed")
            }
        }
        pending.delete()
        reportId
    }

    suspend fun discard(reportId: String) = lock.withLock {
        if (readPending()?.let { JSONObject(it).optString("report_id") } == reportId) pending.delete()
    }

    /**
     * Returns null when no report is stored.
     */
    private fun readPending() = try {
        String(pending.readFully(), Charsets.UTF_8)
    } catch (_: FileNotFoundException) {
        null
    }

    private companion object {
        /**
         * Shared by every instance, so separate objects cannot interleave on the same file.
         */
        val lock = Mutex()
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
