/*
 * Copies a ready-made AI connect prompt for a newly created MCP token. It always uses the
 * universal template with the session's server and retention days and the token from the creation
 * result. The prompt goes on the clipboard as sensitive data labeled VitaBridge AI Connect,
 * followed by a long toast; the clicked view is not used.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudCreateMcpTokenResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.vitabridge.buildAssistantPrompt

internal class CopyAiConnectClickListener(
    private val activity: AppCompatActivity,
    private val session: CloudV1Session,
    private val result: CloudCreateMcpTokenResult
) : View.OnClickListener {

    override fun onClick(anchor: View) {
        val prompt = buildAssistantPrompt(
            activity,
            AssistantPromptTemplate.UNIVERSAL,
            session.server,
            result.mcpToken,
            session.retentionDays
        )
        VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(
            activity,
            "VitaBridge AI Connect",
            prompt
        )
        Toast.makeText(
            activity,
            activity.getString(R.string.vb_cloud_copy_connect_ok),
            Toast.LENGTH_LONG
        ).show()
    }
}
