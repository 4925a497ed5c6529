/*
 * Runs one of five cloud assistant actions selected by kind, using a CloudV1Session together with
 * the activity's cloudSecrets and selected prompt template. Kinds 0 and 3 copy or create a prompt
 * for the universal or the selected template. Kinds 1 and 2 open the API-key dialogs. The default
 * branch, which the two-argument constructor reaches with kind 4, either previews the prompt or
 * offers to create a key, depending on whether the session holds an MCP token.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView


import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.vitabridge.buildAssistantPrompt

class VitaBridgeDataOutletsActivityAssistantAction(
    val activity: VitaBridgeDataOutletsActivity,
    val session: CloudV1Session,
    private val kind: Byte,
) : Function0<Unit> {
    // Defaults to the prompt preview action
    constructor(session: CloudV1Session, activity: VitaBridgeDataOutletsActivity) : this(activity, session, 4)

    override fun invoke() {
        when (kind) {
            0.toByte() -> activity.copyOrCreatePromptForTemplate(session, AssistantPromptTemplate.UNIVERSAL)
            // The fourth argument is true here and false in the no-token fallback. This copy
            // callback also passes restartSyncOnVisible = true, which the fallback omits.
            1.toByte() ->
                VitaBridgeCloudAuthDialogs.showCreateApiKeyDialog(
                    activity,
                    session,
                    activity.cloudSecrets,
                    true,
                    AssistantPromptTemplate.UNIVERSAL,
                    { text -> copyPlainTextSilently(activity, "vitabridge-cloud-api-key", text.mcpToken, restartSyncOnVisible = true) },
                )
            2.toByte() ->
                VitaBridgeCloudAuthDialogs.showApiKeyManager(
                    activity,
                    session,
                    activity.cloudSecrets,
                    if (activity.moreFormatsExpanded) activity.selectedPromptTemplate else AssistantPromptTemplate.UNIVERSAL,
                    { activity.renderOutletPanel() },
                )
            3.toByte() -> activity.copyOrCreatePromptForTemplate(session, activity.selectedPromptTemplate)
            else -> {
                val token = session.mcpToken
                // A null, empty or whitespace-only token counts as missing. In that case no prompt
                // is built and the create-key dialog is shown instead.
                if (!token.isNullOrBlank()) {
                    val template = activity.selectedPromptTemplate
                    // The prompt is built once, so the text shown in the preview is exactly the
                    // text the positive button copies.
                    val prompt =
                        buildAssistantPrompt(
                            activity,
                            template,
                            session.server,
                            token,
                            session.retentionDays,
                        )
                    val previewBody =
                        LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(
                                TextView(activity).apply {
                                    text = prompt
                                    textSize = 12f
                                    typeface = Typeface.MONOSPACE
                                    setTextColor(activity.getColor(R.color.vb_ink))
                                    setBackgroundResource(R.drawable.vb_bg_box_sunk_r12)
                                    // The padding is 12 dp on the left and right and 10 dp on the
                                    // top and bottom.
                                    setPadding(
                                        VitaBridgeUi.dp(activity, 12),
                                        VitaBridgeUi.dp(activity, 10),
                                        VitaBridgeUi.dp(activity, 12),
                                        VitaBridgeUi.dp(activity, 10),
                                    )
                                    // This adds 2 dp of extra spacing per line and keeps the
                                    // line-height multiplier at 1.
                                    setLineSpacing(VitaBridgeUi.dp(activity, 2).toFloat(), 1f)
                                    // Making the text selectable lets part of the prompt be copied
                                    // by hand, besides the copy button.
                                    setTextIsSelectable(true)
                                },
                            )
                        }
                    VitaBridgeDialogs.showCustomForm(
                        activity,
                        title = activity.getString(R.string.vb_cloud_preview_dialog_title),
                        content = previewBody,
                        positiveText = activity.getString(R.string.vb_cloud_copy_selected_format),
                        cancelText = activity.getString(R.string.vb_cloud_keys_close),
                        onPositive = { dialog, _ -> copyPlainTextSilently(activity, "vitabridge-cloud-prompt", prompt); dialog.dismiss() },
                    )
                } else {
                    // Passing false here, where kind 1 passes true, changes the dialog's behaviour
                    // on the no-token path. This callback copies the key without restarting sync.
                    VitaBridgeCloudAuthDialogs.showCreateApiKeyDialog(
                        activity,
                        session,
                        activity.cloudSecrets,
                        false,
                        AssistantPromptTemplate.UNIVERSAL,
                        { text -> copyPlainTextSilently(activity, "vitabridge-cloud-api-key", text.mcpToken) },
                    )
                }
            }
        }
    }
}
