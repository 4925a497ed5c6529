/*
 * Runs when the user picks one MCP key to connect with. It records the choice in the secret store
 * and builds the assistant prompt from the template, the session's server and retention days, and
 * the entry's token. It copies the prompt to the clipboard as sensitive data and confirms with a
 * long toast naming the key's label. Afterwards it calls onCopied and re-renders the key list from
 * the shared refs, which are read at call time so the latest list and count are used.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudMcpTokenItem
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.LocalMcpKeyEntry
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.vitabridge.buildAssistantPrompt

/** Selects [entry], copies its assistant prompt and re-renders the key list. */
internal class CopyConnectPromptAction(
    private val activity: AppCompatActivity,
    private val template: AssistantPromptTemplate,
    private val session: CloudV1Session,
    private val entry: LocalMcpKeyEntry,
    private val item: CloudMcpTokenItem,
    private val onCopied: () -> Unit,
    private val renderTokensRef: Ref.ObjectRef<(List<CloudMcpTokenItem>, Int) -> Unit>,
    private val tokensRef: Ref.ObjectRef<List<CloudMcpTokenItem>>,
    private val countRef: Ref.IntRef,
    private val store: VitaBridgeSecretStore
) : Function0<Unit> {

    override fun invoke() {
        // The label is read once, so the stored selection and the toast show the same text.
        val label = item.label
        // Failing to remember the selection must not block copying.
        runCatching { store.selectLocalMcpKey(entry, label) }
        val prompt = buildAssistantPrompt(
            activity,
            template,
            session.server,
            entry.token,
            session.retentionDays
        )
        VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(activity, "VitaBridge AI Connect", prompt)
        Toast.makeText(
            activity,
            activity.getString(
                R.string.vb_cloud_copy_connect_ok_labeled,
                label
            ),
            Toast.LENGTH_LONG
        ).show()
        onCopied()
        (renderTokensRef.element)(tokensRef.element, countRef.element)
    }
}
