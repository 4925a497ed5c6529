/*
 * The Endurain server's activity API: uploading a workout file as a new activity, replacing the
 * file of an uploaded one and looking one up. Requests carry the access token of the login; an
 * answer 401 (expired token) refreshes it once and the request is sent again.
 */
package nodomain.freeyourgadget.gadgetbridge.externalservices.endurain

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.RemoteLookup
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import org.json.JSONObject
import org.slf4j.LoggerFactory

class EndurainApiClient(private val server: String, private val tokens: EndurainTokenManager) {
    /** A request the server refused because the login has ended (or there is none). */
    class NotLoggedInException : IOException("Not logged in to Endurain")

    /** Whether the server still holds activity [id]. */
    fun lookupActivity(id: Int): RemoteLookup = try {
        authorized { Request.Builder().url("$server/api/v1/activities/$id") }.use { response ->
            when {
                response.isSuccessful -> RemoteLookup.PRESENT
                response.code == 404 -> RemoteLookup.GONE
                else -> RemoteLookup.FAILED
            }
        }
    } catch (e: IOException) {
        LOG.warn("Looking up Endurain activity {} failed", id, e)
        RemoteLookup.FAILED
    }

    /** Uploads [file] as a new activity and returns its id on the server. */
    @Throws(IOException::class)
    fun uploadActivity(file: File): String =
        authorized { Request.Builder().url("$server/api/v1/activities/create/upload").post(fileBody(file)) }.use { response ->
            if (!response.isSuccessful) throw IOException("Endurain answered ${response.code} to the upload")
            JSONObject(response.body.string()).get("id").toString()
        }

    /** Replaces the file of activity [id]; false when the server no longer holds it. */
    @Throws(IOException::class)
    fun replaceActivityFile(id: String, file: File): Boolean =
        authorized { Request.Builder().url("$server/api/v1/activities/$id/file").put(fileBody(file)) }.use { response ->
            if (response.code == 404) return false
            if (!response.isSuccessful) throw IOException("Endurain answered ${response.code} to the update")
            true
        }

    private fun fileBody(file: File) = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
        .build()

    private fun authorized(build: () -> Request.Builder): Response {
        val token = tokens.accessToken ?: throw NotLoggedInException()
        val response = HTTP.newCall(build().header("Authorization", "Bearer $token").build()).execute()
        if (response.code != 401) return response
        response.close()
        if (!tokens.refresh(server)) throw NotLoggedInException()
        return HTTP.newCall(build().header("Authorization", "Bearer ${tokens.accessToken}").build()).execute()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(EndurainApiClient::class.java)
        private val HTTP = OkHttpClient.Builder().followRedirects(false).connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()
    }
}
