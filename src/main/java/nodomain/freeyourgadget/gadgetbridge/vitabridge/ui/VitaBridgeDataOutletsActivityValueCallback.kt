/*
 * Serves as one callback object for the data outlets screen, with classId choosing among observing
 * backfill work, switching outlets, validating text fields and confirming a pasted webhook
 * configuration. Each call casts its single argument to the type the chosen branch expects, so
 * pairing a classId with the wrong argument type fails with a ClassCastException. Observer and
 * selection branches update fields on the activity and then call renderOutletPanel or
 * bindBackfillProgressBox. Validator branches return an error text, or null when the input is
 * acceptable. The webhook branch parses the pasted text again itself and does not reuse a
 * validator result.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import androidx.work.WorkInfo
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudCreateMcpTokenResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup.ParseResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup.ParsedWebhookConfig
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup.UrlValidationError
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient.Companion.isValidServerUrl

/* synthetic lambda (kotlin.jvm.functions.Function1) */
class VitaBridgeDataOutletsActivityValueCallback(private val activity: VitaBridgeDataOutletsActivity, private val classId: Byte) : (Any?) -> Any? {
    /**
     * Returns Unit for observer branches, an error text or null for validators, a Boolean for the
     * webhook paste branch, and the helper's result for branches 2, 5 and 8.
     */
    override fun invoke(p0: Any?): Any? {
        return when (classId.toInt()) {
            0 -> {
                // Only the first WorkInfo of the observed list is used, and a null or empty list
                // yields null, which counts as not running.
                val info = (p0 as List<*>?)?.firstOrNull() as WorkInfo?
                activity.latestBackfillWorkInfo = info
                // ENQUEUED counts as running, so queued work is treated the same as active work.
                val running = info?.state == WorkInfo.State.RUNNING || info?.state == WorkInfo.State.ENQUEUED
                // A change of the running state needs a full re-render, otherwise only the progress box is updated
                val runningChanged = running != activity.lastObservedBackfillRunning
                activity.lastObservedBackfillRunning = running
                // Nothing is drawn unless the panel exists and the SETUP outlet is showing, but
                // the fields above are still updated so a later render sees the current state.
                if (activity.outletPanel != null && activity.selectedOutlet == VitaBridgeDataOutletsActivity.Outlet.SETUP) {
                    if (runningChanged) {
                        activity.renderOutletPanel()
                    } else {
                        activity.bindBackfillProgressBox()
                    }
                }
                Unit
            }
            1 -> {
                // The argument is an ordinal into Outlet.entries, so an index outside that range
                // throws IndexOutOfBoundsException.
                val outlet = VitaBridgeDataOutletsActivity.Outlet.entries[p0 as Int]
                // Choosing the outlet that is already selected does nothing, so no re-render
                // happens.
                if (outlet != activity.selectedOutlet) {
                    activity.selectedOutlet = outlet
                    activity.renderOutletPanel()
                }
                Unit
            }
            2 -> {
                // Branches 2, 5 and 8 all pass the activity and the integer argument to the same
                // helper and return its result unchanged.
                VitaBridgeUi.dp(activity, p0 as Int)
            }
            3 -> {
                val result = VitaBridgeWebhookQuickSetup.parseConfig(p0 as String)
                // A Success yields null, meaning no error, while a Failure is mapped by the
                // ordinal of its reason; for example, ordinal 2 gives the missing-URL text. The
                // mapping depends on the order of the reason's enum constants, so reordering them
                // changes which message appears.
                when (result) {
                    is ParseResult.Success -> null
                    is ParseResult.Failure -> when (result.reason.ordinal) {
                        0 -> activity.getString(R.string.vb_webhook_paste_err_empty)
                        1 -> activity.getString(R.string.vb_webhook_paste_err_unrecognized)
                        2 -> activity.getString(R.string.vb_webhook_paste_err_missing_url)
                        3 -> activity.getString(R.string.vb_webhook_err_invalid_url)
                        4 -> activity.getString(R.string.vb_webhook_err_loopback_url)
                        5 -> activity.getString(R.string.vb_webhook_err_placeholder_url)
                        else -> throw NoWhenBranchMatchedException()
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            4 -> {
                val result = VitaBridgeWebhookQuickSetup.parseConfig(p0 as String)
                // Returns false without showing anything when the paste does not parse, and true
                // once the confirmation dialog has been shown.
                if (result !is ParseResult.Success) {
                    return false
                }
                val config: ParsedWebhookConfig = result.config
                val intervalMinutes = config.intervalMinutes
                val context: Context = activity
                val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                VitaBridgeTodaySnapshotLoader.localizedAppContext(context)
                val existingUrl = sharedPreferences.getString("vitabridge_webhook_url", "")
                // The replace warning appears if a non-blank webhook URL is already stored or the
                // cloud webhook flag is on; a missing stored URL counts as empty.
                val hasExistingWebhook = (existingUrl ?: "").trim().isNotBlank() ||
                        sharedPreferences.getBoolean("vitabridge_cloud_webhook", false)
                val rawIntervalMinutes = config.rawIntervalMinutes
                val hmacSecret = config.hmacSecret
                val bearerToken = config.bearerToken
                val intervalText = VitaBridgeWebhookTimer.formatIntervalMinutes(context, intervalMinutes)
                // Builds the dialog body with one entry each for host, URL, token, HMAC secret and
                // interval, and secrets appear only through maskSecret.
                val lines = mutableListOf(
                    context.getString(R.string.vb_webhook_confirm_host, config.hostDisplay),
                    context.getString(R.string.vb_webhook_confirm_url, config.url),
                    if (bearerToken.isNotEmpty()) {
                        context.getString(R.string.vb_webhook_confirm_token_set, VitaBridgeWebhookQuickSetup.maskSecret(bearerToken))
                    } else {
                        context.getString(R.string.vb_webhook_confirm_token_empty)
                    },
                    if (hmacSecret.isNotEmpty()) {
                        context.getString(R.string.vb_webhook_confirm_hmac_set, VitaBridgeWebhookQuickSetup.maskSecret(hmacSecret))
                    } else {
                        context.getString(R.string.vb_webhook_confirm_hmac_empty)
                    },
                    if (rawIntervalMinutes != null && rawIntervalMinutes != intervalMinutes) {
                        context.getString(R.string.vb_webhook_confirm_interval_snapped, intervalText, rawIntervalMinutes)
                    } else {
                        context.getString(R.string.vb_webhook_confirm_interval, intervalText)
                    }
                )
                // Each optional warning is preceded by an empty entry, which becomes a blank line
                // once the list is joined with newlines.
                if (config.isCleartextHttp) {
                    lines.add("")
                    lines.add(context.getString(R.string.vb_webhook_confirm_http_warn))
                }
                if (hasExistingWebhook) {
                    lines.add("")
                    lines.add(context.getString(R.string.vb_webhook_confirm_replace_warn))
                }
                lines.add("")
                lines.add(context.getString(R.string.vb_webhook_confirm_auto_enable))
                // The confirm action receives the context, the parsed config and selector 5, and
                // the two null arguments leave those slots unset.
                VitaBridgeDialogs.showConfirm(
                    context,
                    context.getString(R.string.vb_webhook_confirm_title),
                    lines.joinToString("\n"),
                    context.getString(R.string.vb_webhook_confirm_action),
                    context.getText(android.R.string.cancel),
                    onConfirm = { TwoValueAction(context, config, 5).invoke() }
                )
                true
            }
            5 -> {
                VitaBridgeUi.dp(activity, p0 as Int)
            }
            6 -> {
                // The result is only cast and never read, so any delivery simply redraws the
                // panel, the same as branches 7 and 9.
                p0 as CloudCreateMcpTokenResult
                activity.renderOutletPanel()
                Unit
            }
            7 -> {
                p0 as CloudCreateMcpTokenResult
                activity.renderOutletPanel()
                Unit
            }
            8 -> {
                VitaBridgeUi.dp(activity, p0 as Int)
            }
            9 -> {
                p0 as CloudCreateMcpTokenResult
                activity.renderOutletPanel()
                Unit
            }
            10 -> {
                // Returns the HTTPS hint when isValidServerUrl rejects the text, and null
                // otherwise.
                if (!isValidServerUrl(p0 as String)) activity.getText(R.string.vb_cloud_server_https_hint) else null
            }
            11 -> {
                // Whitespace-only input is blank too, so spaces alone still count as missing.
                if ((p0 as String).isBlank()) activity.getText(R.string.vb_cloud_account_id_required) else null
            }
            12 -> {
                if ((p0 as String).isBlank()) activity.getText(R.string.vb_cloud_recovery_code_required) else null
            }
            else -> {
                // The URL is trimmed first, and an empty field returns null so the endpoint can be
                // left unset; only non-empty text is checked.
                val url = (p0 as String).trim()
                if (url.isNotEmpty()) {
                    val error: UrlValidationError? = VitaBridgeWebhookQuickSetup.validateEndpointUrl(url)
                    if (error != null) {
                        return VitaBridgeWebhookQuickSetup.urlValidationMessage(activity, error)
                    }
                }
                null
            }
        }
    }
}
