/*
 * Counterpart of the AI connect listener for the MCP JSON form. It builds the text with the
 * MCP_JSON template from the session's server, retention days and the created token, and copies it
 * as sensitive data labeled VitaBridge MCP JSON. It then shows the same confirmation text, but in
 * a short toast rather than a long one.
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

internal class CopyMcpJsonClickListener(
    private val activity: AppCompatActivity,
    private val session: CloudV1Session,
    private val result: CloudCreateMcpTokenResult
) : View.OnClickListener {

    override fun onClick(anchor: View) {
        val prompt = buildAssistantPrompt(
            activity,
            AssistantPromptTemplate.MCP_CONFIG,
            session.server,
            result.mcpToken,
            session.retentionDays
        )
        VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(
            activity,
            "VitaBridge MCP JSON",
            prompt
        )
        Toast.makeText(
            activity,
            activity.getString(R.string.vb_cloud_copy_connect_ok),
            Toast.LENGTH_SHORT
        ).show()
    }
}
