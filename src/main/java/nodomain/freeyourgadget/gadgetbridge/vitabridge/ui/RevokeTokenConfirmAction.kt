/*
 * Performs a confirmed key revocation inside a coroutine tied to the activity's lifecycle. It
 * loads the saved assistant template and calls revokeTokenAndRefresh with the key's id and label,
 * passing onRevoked and resultRef through. A failure appears as an inline message in statusView,
 * while cancellation is swallowed without a message. The submitted flag blocks a second revoke and
 * is cleared in finally on every outcome, and the job is kept in jobRef so it can be cancelled.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.coroutineScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudMcpTokenItem
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore

internal class RevokeTokenConfirmAction(
    private val submitted: Ref.BooleanRef,
    private val statusView: TextView,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val activity: AppCompatActivity,
    private val session: CloudV1Session,
    private val store: VitaBridgeSecretStore,
    private val item: CloudMcpTokenItem,
    private val onRevoked: () -> Unit,
    private val resultRef: Ref.ObjectRef<Job?>
) : Function0<Unit> {

    override fun invoke() {
        if (submitted.element) return
        submitted.element = true
        // The old error is hidden before the new attempt, so a stale message never sits beside a
        // running request.
        statusView.visibility = View.GONE
        jobRef.element = activity.lifecycle.coroutineScope.launch {
            try {
                val template = AssistantPrefs.getAssistantTemplate(activity)
                VitaBridgeCloudAuthDialogs.revokeTokenAndRefresh(
                    activity,
                    session,
                    store,
                    item.id,
                    item.label,
                    template,
                    onRevoked,
                    resultRef
                )
            } catch (_: CancellationException) {
                // The dialog was dismissed while the request was running.
            } catch (e: Exception) {
                statusView.text = VitaBridgeCloudErrors.message(
                    activity,
                    e,
                    session.server,
                    VitaBridgeDialogs.ErrorMessageContext.KEYS_REVOKE
                )
                statusView.visibility = View.VISIBLE
            } finally {
                submitted.element = false
            }
        }
    }
}
