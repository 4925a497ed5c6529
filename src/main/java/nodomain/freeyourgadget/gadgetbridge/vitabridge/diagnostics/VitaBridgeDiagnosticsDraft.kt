/*
 * Builds the JSON of a problem report from the form fields and a diagnostics capture, adding the
 * app version and the Android release; model, description and email are trimmed, while report id
 * and firmware go in unchanged.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics

import android.os.Build
import nodomain.freeyourgadget.vitabridge.BuildConfig
import org.json.JSONObject

/** The JSON of a problem report as the diagnostics screen previews and uploads it. */
internal object VitaBridgeDiagnosticsDraft {
    /**
     * The category is stored as the label at categoryIndex in
     * VitaBridgeDiagnosticsActivity.categories, not as the index itself.
     */
    fun serialize(
        reportId: String,
        categoryIndex: Int,
        model: String,
        description: String,
        capture: VitaBridgeDiagnostics.Capture,
        email: String,
        firmware: String,
    ): JSONObject = JSONObject()
        .put("report_id", reportId)
        .put("category", VitaBridgeDiagnosticsActivity.categories[categoryIndex])
        .put("model", model.trim())
        .put("description", description.trim())
        .put("firmware", firmware)
        .put("app_version", BuildConfig.VERSION_NAME)
        .put("android_version", Build.VERSION.RELEASE)
        .put("contact_email", email.trim())
        .put("events", capture.events)
}
