/*
 * Builds the confirmation dialog for revoking one MCP key, with the key's label in the title and
 * its token prefix in the message so the user can tell keys apart. No request is sent here.
 * Confirming hands the submitted flag, status view, job refs, session and store to
 * RevokeTokenConfirmAction, which performs the revocation.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudMcpTokenItem
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.vitabridge.R

/** Asks for confirmation before revoking one key. */
internal class RevokeTokenPromptAction(
    private val item: CloudMcpTokenItem,
    private val activity: AppCompatActivity,
    private val submitted: Ref.BooleanRef,
    private val statusView: TextView,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val session: CloudV1Session,
    private val store: VitaBridgeSecretStore,
    private val onRevoked: () -> Unit,
    private val resultRef: Ref.ObjectRef<Job?>
) : Function0<Unit> {

    override fun invoke() {
        // The submitted flag is not checked here but in the confirm action, so a confirmation made
        // while another request runs is dropped there.
        VitaBridgeDialogs.showConfirm(
            activity = activity,
            title = activity.getString(
                R.string.vb_cloud_keys_revoke_confirm_title,
                item.label
            ),
            message = activity.getString(
                R.string.vb_cloud_keys_revoke_confirm_message,
                item.tokenPrefix
            ),
            positive = activity.getString(R.string.vb_cloud_keys_revoke_action),
            onConfirm = RevokeTokenConfirmAction(
                submitted,
                statusView,
                jobRef,
                activity,
                session,
                store,
                item,
                onRevoked,
                resultRef
            )
        )
    }
}
