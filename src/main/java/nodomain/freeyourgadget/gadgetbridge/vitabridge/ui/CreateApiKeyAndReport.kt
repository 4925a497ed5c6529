/*
 * Creates a cloud API key off the main thread, then reports the outcome through the dialog
 * controls the caller passes in. On success it closes `dlg` and either copies a ready-made
 * assistant prompt straight to the clipboard, or shows a second dialog with the token as
 * selectable text and three copy buttons. On failure it restores the positive button and shows the
 * formatted error in the banner. The `submitting` flag is always cleared once the request returns,
 * and `onCreated` runs only after a successful creation while the activity is still alive.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.graphics.Typeface
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.COPY_TEMPLATES
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudCreateMcpTokenResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.buildAssistantPrompt
import nodomain.freeyourgadget.vitabridge.R

// `dlg` is dismissed directly once the key has been created.
internal suspend fun createApiKeyAndReport(
    submitting: Ref.BooleanRef,
    activity: AppCompatActivity,
    session: CloudV1Session,
    secrets: VitaBridgeSecretStore,
    chosenLabel: String,
    dlg: AlertDialog,
    forImmediateCopy: Boolean,
    copyTemplate: AssistantPromptTemplate,
    onCreated: (CloudCreateMcpTokenResult) -> Unit,
    positiveBtn: Button,
    banner: TextView,
) {
    // The blocking key request runs on the IO dispatcher, and `runCatching` turns any thrown
    // exception into a failed `Result`, so the code below handles errors as data rather than
    // through a try block.
    val result = withContext(Dispatchers.IO) {
        runCatching { VitaBridgeCloudAuthDialogs.createApiKey(session, secrets, chosenLabel) }
    }
    // This is cleared before the activity check, so the flag is reset even when the UI is no
    // longer updated.
    submitting.element = false
    when {
        // Once the activity is finishing or destroyed, no view, dialog or toast is touched and
        // `onCreated` is skipped as well.
        activity.isFinishing || activity.isDestroyed -> return
        result.isSuccess -> {
            // `getOrThrow` cannot throw here because `isSuccess` was checked just above.
            val r = result.getOrThrow()
            dlg.dismiss()
            // The immediate path uses the caller's `copyTemplate`, while the Copy Connect button
            // in the other branch always uses `COPY_TEMPLATES[0]`.
            if (forImmediateCopy) {
                val prompt = buildAssistantPrompt(
                    activity, copyTemplate, session.server, r.mcpToken, session.retentionDays,
                )
                VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(
                    activity, "VitaBridge AI Connect", prompt,
                )
                // The toast includes the new key's label so the user can tell which key was
                // copied.
                Toast.makeText(
                    activity,
                    activity.getString(R.string.vb_cloud_copy_connect_ok_labeled, r.label),
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                // Token only — in selectable text, never implicitly copied.
                val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                // The token is shown in monospace and made selectable, so it can be copied by hand
                // without any button.
                box.addView(TextView(activity).apply {
                    text = r.mcpToken
                    textSize = 12.5f
                    typeface = Typeface.MONOSPACE
                    setTextColor(activity.getColor(R.color.vb_ink))
                    setBackgroundResource(R.drawable.vb_bg_box_sunk_r12)
                    // `VitaBridgeUi.dp` converts to pixels, giving 12dp padding on the left and right and
                    // 10dp on the top and bottom.
                    setPadding(VitaBridgeUi.dp(activity, 12), VitaBridgeUi.dp(activity, 10),
                        VitaBridgeUi.dp(activity, 12), VitaBridgeUi.dp(activity, 10))
                    setTextIsSelectable(true)
                })
                // This is a full-width primary button that copies the complete assistant prompt,
                // including server and retention days, and shows its own toast.
                val copyConnect = VitaBridgeButtons.full(
                    activity, activity.getString(R.string.vb_cloud_copy_connect),
                    VitaBridgeButtons.Tone.PRIMARY,
                ).apply {
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        topMargin = VitaBridgeUi.dp(activity, 12)
                    }
                    setOnClickListener {
                        val prompt = buildAssistantPrompt(
                            activity, COPY_TEMPLATES[0], session.server, r.mcpToken,
                            session.retentionDays,
                        )
                        VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(
                            activity, "VitaBridge AI Connect", prompt,
                        )
                        activity.copyToastAndroid12(activity.getString(R.string.vb_cloud_copy_connect_ok))
                    }
                }
                box.addView(copyConnect)

                // Both buttons in this row get width 0 with weight 1, so they split the width
                // equally, and their 6dp margins leave a 12dp gap between them.
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        topMargin = VitaBridgeUi.dp(activity, 8)
                    }
                }
                row.addView(VitaBridgeButtons.full(activity, activity.getString(R.string.vb_cloud_tpl_mcp),
                    VitaBridgeButtons.Tone.SECONDARY).apply {
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                        marginEnd = VitaBridgeUi.dp(activity, 6)
                    }
                    // `COPY_TEMPLATES[1]` is rendered directly from the server and token, so
                    // retention days are not part of this copy.
                    setOnClickListener {
                        val tpl = COPY_TEMPLATES[1]
                        VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(
                            activity, "VitaBridge MCP URL", tpl.render(session.server, r.mcpToken),
                        )
                        activity.copyToastAndroid12(activity.getString(R.string.vb_cloud_copy_ok))
                    }
                })
                row.addView(VitaBridgeButtons.full(activity, activity.getString(R.string.vb_cloud_copy_token_only),
                    VitaBridgeButtons.Tone.SECONDARY).apply {
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                        marginStart = VitaBridgeUi.dp(activity, 6)
                    }
                    // This copies the bare token with no surrounding prompt.
                    setOnClickListener {
                        VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(
                            activity, "VitaBridge token", r.mcpToken,
                        )
                        activity.copyToastAndroid12(activity.getString(R.string.vb_cloud_copy_ok))
                    }
                })
                box.addView(row)

                // The title is formatted with the key's label, and the body is the box of token
                // text and buttons built above.
                VitaBridgeDialogs.showCustomForm(
                    activity, title = activity.getString(R.string.vb_cloud_keys_created_title, r.label),
                    subtitle = activity.getString(R.string.vb_cloud_keys_created_subtitle),
                    content = box,
                    positiveText = activity.getString(R.string.vb_cloud_keys_close),
                    cancelText = null,
                ) { dialog, _ -> dialog.dismiss() }
            }
            // This runs for both success branches, after `dlg` is dismissed and after the copy or
            // the result dialog has started.
            onCreated(r)
        }
        result.isFailure -> {
            // The button is re-enabled at full opacity, and its label again matches the mode that
            // was chosen, so the user can retry.
            positiveBtn.isEnabled = true
            positiveBtn.alpha = 1f
            positiveBtn.text = activity.getString(
                if (forImmediateCopy) R.string.vb_cloud_keys_create_and_copy_action
                else R.string.vb_cloud_keys_create_action,
            )
            // `exceptionOrNull()` is non-null in a failed `Result`, so the `!!` holds in this
            // branch.
            VitaBridgeCloudAuthDialogs.showBanner(
                banner, activity,
                VitaBridgeCloudAuthDialogs.formatCloudError(activity, result.exceptionOrNull()!!),
                error = true,
            )
        }
    }
}
