/*
 * Runs one click action of the data outlet panel, chosen by the byte classId given at
 * construction. Each branch reads or changes VitaBridgePrefs, opens a dialog, starts a cloud auth
 * screen or queues background work. Dialog callbacks write the chosen value back to prefs and then
 * call renderOutletPanel, so the panel shows it. Every cloud auth branch first checks the stored
 * server address; if it is invalid, the branch shows a toast and sends the user to editing the
 * address instead. Mirror and webhook pushes run on Dispatchers.IO inside the activity's lifecycle
 * scope and report their result with a toast.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.text.InputType
import android.widget.Toast
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient.Companion.isValidServerUrl

/**
 * Click actions of the data outlet panel; [classId] selects which action runs.
 */
class VitaBridgeDataOutletsActivityPrefsAction(
    private val activity: VitaBridgeDataOutletsActivity,
    private val prefs: VitaBridgePrefs,
    private val classId: Byte,
) : () -> Any? {

    /**
     * Takes the same three values with prefs first and passes them on in the primary order, so
     * both argument orders build the same action.
     */
    constructor(prefs: VitaBridgePrefs, activity: VitaBridgeDataOutletsActivity, classId: Byte) :
        this(activity, prefs, classId)

    /**
     * Every branch ends in Unit, so invoke always returns Unit. Any classId not listed below, such
     * as 17 or a negative byte, falls through to the webhook push in the else branch.
     */
    override fun invoke(): Any? = when (classId) {
        7.toByte() -> run {
            // Passes the current cloud server so the waitlist dialog works against the address the
            // user has set.
            VitaBridgeCloudAuthDialogs.showWaitlistDialog(activity, prefs.cloudServer)
            Unit
        }
        8.toByte() -> run {
            // The elvis keeps the key non-null if getString returns null. A missing setting
            // therefore reaches enqueue as an empty string.
            val rangeKey = prefs.prefs.getString("vitabridge_cloud_bf_range", "") ?: ""
            VitaBridgeUiHelpers.enqueue(activity, rangeKey, resume = true)
            Unit
        }
        9.toByte() -> run {
            val server = prefs.cloudServer
            // The register, login, invite and recovery branches all run this same check, so none
            // of them can open a flow against an address that isValidServerUrl rejects.
            if (!isValidServerUrl(server)) {
                Toast.makeText(activity, activity.getString(R.string.vb_cloud_server_required_toast), Toast.LENGTH_SHORT).show()
                // Opens the address editor right after the toast, so the user can fix the address
                // and tap again.
                activity.editCloudServerUrl(prefs)
            } else {
                // Uses the same launcher as the login branch; only the Mode differs. The
                // capabilities probed for this server go into the intent.
                activity.cloudAuthLauncher.launch(
                    VitaBridgeCloudAuthActivity.createIntent(activity, VitaBridgeCloudAuthActivity.Mode.REGISTER, server, activity.cloudCapabilities),
                )
            }
            Unit
        }
        10.toByte() -> run {
            val server = prefs.cloudServer
            if (!isValidServerUrl(server)) {
                Toast.makeText(activity, activity.getString(R.string.vb_cloud_server_required_toast), Toast.LENGTH_SHORT).show()
                activity.editCloudServerUrl(prefs)
            } else {
                activity.cloudAuthLauncher.launch(
                    VitaBridgeCloudAuthActivity.createIntent(activity, VitaBridgeCloudAuthActivity.Mode.LOGIN, server, activity.cloudCapabilities),
                )
            }
            Unit
        }
        11.toByte() -> run {
            val server = prefs.cloudServer
            if (!isValidServerUrl(server)) {
                Toast.makeText(activity, activity.getString(R.string.vb_cloud_server_required_toast), Toast.LENGTH_SHORT).show()
                activity.editCloudServerUrl(prefs)
            } else {
                // The invite code is trimmed before account creation, so spaces around a pasted
                // code are dropped.
                VitaBridgeDialogs.showTextInput(
                    activity,
                    title = activity.getText(R.string.vb_cloud_invite_dialog_title),
                    subtitle = activity.getText(R.string.vb_cloud_invite_dialog_subtitle),
                    spec = VitaBridgeDialogs.InputFieldSpec(hint = activity.getText(R.string.vb_cloud_invite_hint)),
                    positiveText = activity.getText(R.string.vb_cloud_anon_create_action),
                    allowEmpty = true,
                    onSubmit = { inviteCode ->
                        activity.createAnonymousCloudAccount(server, inviteCode.trim(), prefs)
                    },
                )
            }
            Unit
        }
        12.toByte() -> run {
            val server = prefs.cloudServer
            if (!isValidServerUrl(server)) {
                Toast.makeText(activity, activity.getString(R.string.vb_cloud_server_required_toast), Toast.LENGTH_SHORT).show()
                activity.editCloudServerUrl(prefs)
            } else {
                // Each validator trims its field and returns null to accept it. It returns a
                // message when the field is empty or when the matching extract function returns
                // null for the text.
                VitaBridgeDialogs.showMultiTextInput(
                    activity,
                    title = activity.getText(R.string.vb_cloud_recovery_login_title),
                    subtitle = activity.getText(R.string.vb_cloud_recovery_login_subtitle),
                    specs = listOf(
                        VitaBridgeDialogs.InputFieldSpec(
                            label = activity.getText(R.string.vb_cloud_account_id_label),
                            hint = activity.getText(R.string.vb_cloud_account_id_hint),
                            validator = { text ->
                                val raw = text.trim()
                                when {
                                    // The empty check comes first, so blank input gets its own
                                    // message and never reaches extractCloudAccountId.
                                    raw.isEmpty() -> activity.getString(R.string.vb_ui_s_8e60fdfe)
                                    extractCloudAccountId(raw) == null -> activity.getString(R.string.vb_ui_s_ef903dc2)
                                    else -> null
                                }
                            },
                        ),
                        VitaBridgeDialogs.InputFieldSpec(
                            label = activity.getText(R.string.vb_cloud_recovery_code_label),
                            hint = activity.getText(R.string.vb_cloud_recovery_code_hint),
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                            validator = { text ->
                                val raw = text.trim()
                                when {
                                    raw.isEmpty() -> activity.getString(R.string.vb_ui_s_f6976918)
                                    extractCloudRecoveryCode(raw) == null -> activity.getString(R.string.vb_cloud_recovery_code_invalid)
                                    else -> null
                                }
                            },
                        ),
                    ),
                    positiveText = activity.getText(R.string.vb_cloud_recovery_login_action),
                    onSubmit = { values ->
                        activity.loginWithRecoveryPassword(
                            server = server,
                            accountIdRaw = values[0].trim(),
                            recoveryCodeRaw = values[1].trim(),
                            prefs = prefs,
                        )
                    },
                )
            }
            Unit
        }
        13.toByte() -> run {
            activity.editCloudServerUrl(prefs)
            Unit
        }
        14.toByte() -> run {
            // Restores the built-in default address, replacing whatever the user had entered.
            prefs.setCloudServer(VitaBridgePrefs.DEFAULT_CLOUD_SERVER)
            // Clears the probe result and capabilities before the panel redraws, so nothing from
            // the old server stays on screen. The forced probe then fetches capabilities for the
            // default server.
            activity.probedCloudServer = null
            activity.cloudCapabilities = CloudAuthCapabilities()
            Toast.makeText(activity, activity.getString(R.string.vb_cloud_server_reset_done), Toast.LENGTH_SHORT).show()
            activity.renderOutletPanel()
            activity.probeCloudCapabilitiesIfNeeded(prefs, force = true)
            Unit
        }
        15.toByte() -> run {
            // The stored webhook URL prefills the field, so the user can edit it rather than
            // retype it.
            VitaBridgeDialogs.showTextInput(
                activity,
                title = activity.getText(R.string.vb_ui_s_d0adcf93),
                spec = VitaBridgeDialogs.InputFieldSpec(
                    hint = "https://",
                    initialText = prefs.webhookUrl,
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                    validator = { VitaBridgeDataOutletsActivityValueCallback(activity, 13).invoke(it) as CharSequence? },
                ),
                positiveText = activity.getText(R.string.vb_ui_s_fadf24db),
                onSubmit = { webhookUrl ->
                    prefs.webhookUrl = webhookUrl
                    VitaBridgeScheduler.triggerOneTimeSync(activity, mode = "webhook")
                    activity.renderOutletPanel()
                },
            )
            Unit
        }
        6.toByte() -> run {
            // A blank tree URI means no mirror folder has been chosen, so no coroutine starts.
            if (prefs.safTreeUri.isBlank()) {
                Toast.makeText(activity, activity.getString(R.string.vb_ui_s_e860d951), Toast.LENGTH_SHORT).show()
            } else {
                // The job runs in the activity's lifecycle scope, so it is cancelled when the
                // activity is destroyed.
                activity.lifecycle.coroutineScope.launch {
                    // mirrorNow runs on the IO dispatcher. A null result picks the first message;
                    // otherwise the second message is formatted with the file's displayPath.
                    val file = withContext(Dispatchers.IO) { VitaBridgeUiHelpers.mirrorNow(activity) }
                    val message = if (file == null) {
                        activity.getString(R.string.vb_ui_s_c0daf726)
                    } else {
                        activity.getString(R.string.vb_ui_s_2738e812, file.displayPath)
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
            Unit
        }
        2.toByte() -> run {
            VitaBridgeDialogs.createTimePickerDialog(
                context = activity,
                title = activity.getString(R.string.vb_ui_s_6b9d7653),
                hour = prefs.morningWakeupEndMinute / 60,
                minute = prefs.morningWakeupEndMinute % 60,
                is24Hour = true,
                positiveText = activity.getText(android.R.string.ok),
                negativeText = activity.getText(android.R.string.cancel),
                onPicked = { hour, minute ->
                    prefs.morningWakeupEndMinute = hour * 60 + minute
                    activity.renderOutletPanel()
                },
            ).show()
            Unit
        }
        4.toByte() -> run {
            // Clears the unreachable flag before the forced probe and the redraw, so the panel
            // does not keep its old unreachable state while the new probe runs.
            activity.cloudServerUnreachable = false
            activity.probeCloudCapabilitiesIfNeeded(prefs, force = true)
            activity.renderOutletPanel()
            Unit
        }
        0.toByte() -> run {
            // Each label is paired with a period in minutes, from 15 up to 720. A choice index
            // maps straight to its minutes.
            val options = listOf(
                activity.getString(R.string.vb_ui_s_cfc1d0a5) to 15,
                activity.getString(R.string.vb_ui_s_f83df1e0) to 30,
                activity.getString(R.string.vb_ui_s_c8fb1c7a) to 60,
                activity.getString(R.string.vb_ui_s_bfdad727) to 180,
                activity.getString(R.string.vb_ui_s_43499b16) to 360,
                activity.getString(R.string.vb_ui_s_a43b0a5b) to 720,
            )
            val labels = options.map { it.first }
            // indexOfFirst gives -1 when the stored interval is not one of the options, for
            // example 45. coerceAtLeast(0) then preselects the first entry, 15 minutes.
            val currentIndex = options.indexOfFirst { it.second == prefs.safIntervalMinutes }.coerceAtLeast(0)
            activity.showSingleChoice(activity.getString(R.string.vb_ui_s_ce8d402d), labels, currentIndex) { choice ->
                prefs.safIntervalMinutes = options[choice].second
                // The periodic mirror job is queued again with the new interval right after it is
                // saved.
                VitaBridgeScheduler.reschedulePeriodicSync(activity)
                activity.renderOutletPanel()
            }
            Unit
        }
        1.toByte() -> run {
            // Same minutes-since-midnight handling as the end-time picker, applied to the start of
            // the wake-up window.
            VitaBridgeDialogs.createTimePickerDialog(
                context = activity,
                title = activity.getString(R.string.vb_ui_s_39ff3442),
                hour = prefs.morningWakeupStartMinute / 60,
                minute = prefs.morningWakeupStartMinute % 60,
                is24Hour = true,
                positiveText = activity.getText(android.R.string.ok),
                negativeText = activity.getText(android.R.string.cancel),
                onPicked = { hour, minute ->
                    prefs.morningWakeupStartMinute = hour * 60 + minute
                    activity.renderOutletPanel()
                },
            ).show()
            Unit
        }
        3.toByte() -> run {
            val labels = listOf(
                activity.getString(R.string.vb_ui_s_2a0a052c),
                activity.getString(R.string.vb_ui_s_f6845cc9),
                activity.getString(R.string.vb_ui_s_279e4c24),
            )
            // days is kept in the same order as labels, so a choice index picks the matching day
            // count.
            val days = listOf(7, 14, 30)
            // A stored value not among 7, 14 and 30 makes indexOf return -1, and the dialog then
            // preselects 7.
            val currentIndex = days.indexOf(prefs.initialLookbackDays).coerceAtLeast(0)
            activity.showSingleChoice(activity.getString(R.string.vb_ui_s_34fe38b7), labels, currentIndex) { choice ->
                prefs.initialLookbackDays = days[choice]
                activity.renderOutletPanel()
            }
            Unit
        }
        5.toByte() -> run {
            val options = listOf(
                activity.getString(R.string.vb_ui_s_cfc1d0a5) to 15,
                activity.getString(R.string.vb_ui_s_f83df1e0) to 30,
                activity.getString(R.string.vb_ui_s_c8fb1c7a) to 60,
                activity.getString(R.string.vb_ui_s_bfdad727) to 180,
                activity.getString(R.string.vb_ui_s_43499b16) to 360,
                activity.getString(R.string.vb_ui_s_a43b0a5b) to 720,
            )
            val labels = options.map { it.first }
            // Uses the same option table and fallback as the mirror interval. This branch only
            // stores the cloud interval and redraws; it queues no work.
            val currentIndex = options.indexOfFirst { it.second == prefs.cloudIntervalMinutes }.coerceAtLeast(0)
            activity.showSingleChoice(activity.getString(R.string.vb_cloud_interval_title), labels, currentIndex) { choice ->
                prefs.cloudIntervalMinutes = options[choice].second
                activity.renderOutletPanel()
            }
            Unit
        }
        16.toByte() -> run {
            val options = listOf(
                activity.getString(R.string.vb_ui_s_cfc1d0a5) to 15,
                activity.getString(R.string.vb_ui_s_f83df1e0) to 30,
                activity.getString(R.string.vb_ui_s_c8fb1c7a) to 60,
                activity.getString(R.string.vb_ui_s_bfdad727) to 180,
                activity.getString(R.string.vb_ui_s_43499b16) to 360,
                activity.getString(R.string.vb_ui_s_a43b0a5b) to 720,
            )
            val labels = options.map { it.first }
            // Same option table and fallback, applied to the webhook interval. This branch also
            // only stores the value and redraws.
            val currentIndex = options.indexOfFirst { it.second == prefs.webhookIntervalMinutes }.coerceAtLeast(0)
            activity.showSingleChoice(activity.getString(R.string.vb_ui_s_16351e58), labels, currentIndex) { choice ->
                prefs.webhookIntervalMinutes = options[choice].second
                activity.renderOutletPanel()
            }
            Unit
        }
        else -> run {
            // With no webhook URL set, the branch shows a toast and starts no push.
            if (prefs.webhookUrl.isBlank()) {
                Toast.makeText(activity, activity.getString(R.string.vb_ui_s_d2d8c37b), Toast.LENGTH_SHORT).show()
            } else {
                activity.lifecycle.coroutineScope.launch {
                    // pushWebhookNow runs on the IO dispatcher. Its Boolean result chooses the
                    // success or failure toast.
                    val accepted = withContext(Dispatchers.IO) { VitaBridgeUiHelpers.pushWebhookNow(activity) }
                    val message = if (accepted) {
                        activity.getString(R.string.vb_ui_s_3f676809)
                    } else {
                        activity.getString(R.string.vb_integrations_webhook_push_failed)
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
            Unit
        }
    }
}
