/*
 * Handles the create button of the new-API-key dialog. It takes the trimmed label, falling back to
 * the default label resource when empty, locks the button and launches a lifecycle-scoped
 * coroutine that creates the MCP token with the session's server and session token. On success the
 * dialog closes, withDefaults chooses between the AI tools dialog and the MCP connect dialog, and
 * onResult receives the created token. On failure the error shows inline and the button is
 * unlocked so the user can retry.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.coroutineScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.vitabridge.R

/** Creates an API key with the entered label, or the default label when none was entered. */
internal class CreateApiKeySubmitAction(
    private val submitted: Ref.BooleanRef,
    private val emailInput: VitaBridgeDialogs.Field,
    private val statusView: TextView,
    private val activity: AppCompatActivity,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val session: CloudV1Session,
    private val store: VitaBridgeSecretStore,
    private val withDefaults: Boolean,
    private val template: AssistantPromptTemplate,
    private val onResult: Function1<Any?, Unit>
) : Function2<AlertDialog, Button, Unit> {

    override fun invoke(dialog: AlertDialog, submit: Button) {
        if (submitted.element) return
        var label = emailInput.value.trim().toString()
        // For example, an input of only spaces trims to an empty string, so the key gets the
        // default label instead.
        if (label.length == 0) {
            label = activity.getString(R.string.vb_cloud_keys_default_label)
        }
        statusView.visibility = View.GONE
        submitted.element = true
        submit.isEnabled = false
        submit.alpha = 0.45f
        submit.text = activity.getString(R.string.vb_cloud_submitting)
        jobRef.element = activity.lifecycle.coroutineScope.launch {
            // The var is copied into a val so the request uses the label fixed at launch time.
            val tplLabel = label
            runCatching {
                VitaBridgeCloudClient.createMcpToken(
                    session.server,
                    session.sessionToken,
                    tplLabel
                )
            }.onSuccess { created ->
                dialog.dismiss()
                if (withDefaults) {
                    VitaBridgeCloudAuthDialogs.showAiToolsDialog(activity, created, session, store)
                } else {
                    VitaBridgeCloudAuthDialogs.showMcpConnectDialogFromResult(
                        activity,
                        created,
                        session,
                        store,
                        template,
                        showCancel = false
                    )
                }
                onResult(created)
            }.onFailure { e ->
                statusView.text = VitaBridgeCloudErrors.message(
                    activity,
                    e,
                    session.server,
                    VitaBridgeDialogs.ErrorMessageContext.CLOUD_OTP_VERIFY
                )
                statusView.visibility = View.VISIBLE
                // The lock is released only on failure; on success the dialog is already
                // dismissed, so the flag and button stay locked.
                submitted.element = false
                submit.isEnabled = true
                submit.alpha = 1f
                submit.text = activity.getString(R.string.vb_cloud_create)
            }
        }
    }
}
