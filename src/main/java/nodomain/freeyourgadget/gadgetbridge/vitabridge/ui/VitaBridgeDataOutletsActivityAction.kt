/*
 * Runs the click actions of the data outlets screen, selected by a single kind byte. The actions
 * open the folder picker, launch other screens, flip expand flags on the activity, start a cloud
 * sync or webhook test ping, show delivery logs, and open the clipboard-prefilled webhook setup
 * dialog. Every expand toggle flips a field and then calls renderOutletPanel, so the panel is
 * redrawn from the new flag. invoke returns Unit for every kind except 13, which returns a new
 * VitaBridgeSecretStore; that is why the return type is Any.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.InputType

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeDataOutletsActivityAction(
    private val activity: VitaBridgeDataOutletsActivity,
    private val kind: Byte,
) : Function0<Any> {
    override fun invoke(): Any {
        when (kind) {
            0.toByte() -> {
                // The persistable and prefix grant flags let the picked tree URI be persisted and
                // cover the documents under it. The picker's result arrives through
                // safDirLauncher, not here.
                val intent =
                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                        )
                activity.safDirLauncher.launch(intent)
            }
            1.toByte() -> activity.startActivity(Intent(activity, VitaBridgeHealthConnectActivity::class.java))
            2.toByte() -> {
                // Flipping the flag alone does not change the screen; renderOutletPanel must run
                // afterwards to show or hide the section.
                activity.moreFormatsExpanded = !activity.moreFormatsExpanded
                activity.renderOutletPanel()
            }
            3.toByte() -> activity.startCloudSyncNow(false)
            4.toByte() -> {
                activity.syncAdvancedExpanded = !activity.syncAdvancedExpanded
                activity.renderOutletPanel()
            }
            5.toByte() -> VitaBridgeDeliveryLogSheet.show(activity, "cloud")
            6.toByte() -> {
                activity.advancedServerExpanded = !activity.advancedServerExpanded
                activity.renderOutletPanel()
            }
            7.toByte() -> VitaBridgeDeliveryLogSheet.show(activity, "saf")
            8.toByte() -> activity.copyOnboardingPrompt()
            9.toByte() -> {
                // Any Throwable from the clipboard service or from coercing the clip yields an
                // empty string. The paste dialog still opens, just without a prefill.
                val clip = try {
                    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    val item = cm?.primaryClip
                    if (item != null && item.itemCount > 0) {
                        // Only the first clip item is used. It is coerced to text, and a null
                        // result becomes an empty string before trimming.
                        item.getItemAt(0).coerceToText(activity)?.toString().orEmpty().trim()
                    } else {
                        ""
                    }
                } catch (_: Throwable) {
                    ""
                }
                // Prefill only with clipboard text that parses as a webhook config and is not the prompt itself
                val prefilled =
                    if (clip.isNotEmpty() &&
                        clip.length <= 16384 &&
                        clip != activity.getString(R.string.vb_webhook_ai_prompt).trim() &&
                        VitaBridgeWebhookQuickSetup.parseConfig(clip) is
                            VitaBridgeWebhookQuickSetup.ParseResult.Success
                    ) {
                        clip
                    } else {
                        ""
                    }
                // Clipboard text longer than 16384 chars, equal to the trimmed onboarding prompt,
                // or not parsing as Success falls back to an empty prefill. For example, a
                // 20000-char clip always opens an empty field.
                VitaBridgeDialogs.showTextInput(
                    activity,
                    title = activity.getString(R.string.vb_webhook_paste_dialog_title),
                    spec =
                        VitaBridgeDialogs.InputFieldSpec(
                            hint = activity.getString(R.string.vb_webhook_paste_dialog_hint),
                            initialText = prefilled,
                            inputType =
                                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                            selectAllOnFocus = true,
                            validator = { raw -> validateWebhookConfigJson(activity, raw) },
                        ),
                    subtitle =
                        activity.getString(
                            if (prefilled.isNotEmpty()) {
                                // The subtitle variant follows the prefill, so it changes only
                                // when clipboard text was accepted.
                                R.string.vb_webhook_paste_dialog_subtitle_prefilled
                            } else {
                                R.string.vb_webhook_paste_dialog_subtitle
                            },
                        ),
                    note = activity.getString(R.string.vb_webhook_paste_dialog_info),
                    positiveText = activity.getString(R.string.vb_webhook_paste_dialog_next),
                    onSubmit = { raw -> handleWebhookConfigJson(activity, raw) },
                )
            }
            // Kind 10 passes true and kind 14 passes false to the same test ping.
            10.toByte() -> activity.runWebhookTestPing(true)
            11.toByte() ->
                VitaBridgeDialogs.showConfirm(
                    activity,
                    title = activity.getString(R.string.vb_webhook_ai_preview_dialog_title),
                    message = activity.getString(R.string.vb_webhook_ai_prompt),
                    confirmText = activity.getString(R.string.vb_webhook_ai_preview_copy),
                    cancelText = activity.getText(android.R.string.cancel),
                    onConfirm = { activity.copyOnboardingPrompt() },
                )
            12.toByte() -> {
                activity.advancedWebhookExpanded = !activity.advancedWebhookExpanded
                activity.renderOutletPanel()
            }
            // This branch returns early, so it is the only path that skips the final Unit.
            13.toByte() -> return VitaBridgeSecretStore(activity.applicationContext)
            14.toByte() -> activity.runWebhookTestPing(false)
            15.toByte() -> VitaBridgeDeliveryLogSheet.show(activity, "webhook")
            16.toByte() -> {
                VitaBridgeScheduler.reschedulePeriodicSync(activity)
                // Kind 16 reschedules sync and then redraws the whole screen, not only the outlet
                // panel.
                activity.renderAll()
            }
            17.toByte() -> {
                val intent =
                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                        )
                // Kind 17 launches the same tree picker with the same flags as kind 0.
                activity.safDirLauncher.launch(intent)
            }
            18.toByte() -> VitaBridgeUiHelpers.cancel(activity)
            19.toByte() -> activity.renderOutletPanel()
            // Kind 20 does the same as kind 8.
            20.toByte() -> activity.copyOnboardingPrompt()
            else -> activity.startActivity(Intent(activity, VitaBridgeAccountActivity::class.java))
        }
        return Unit
    }
}
