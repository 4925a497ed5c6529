/*
 * Shows and manages the cloud account: signed out, it offers the sign-in paths the server
 * supports, and signed in, it shows the session and offers key, sign-out, clear-data and delete
 * actions. Every state change ends in render(), which rebuilds the whole page from the stored
 * session, the preferences and a few fields in this class. Server auth capabilities are fetched in
 * the background, and only while no session is stored. Network and storage work goes through
 * perform(), which sets a shared busy flag so that all buttons stay disabled until the work
 * finishes. Sign-in results come back from the auth activity through a launcher and become a
 * stored session in activateSession().
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudClearDataResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudRotateMcpResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSyncCoordinator
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeButtons.Tone
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs.InputFieldSpec
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeRows.IconBadge
import nodomain.freeyourgadget.vitabridge.R
import org.json.JSONObject

class VitaBridgeAccountActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first render(), so nothing may call render() earlier.
     */
    private lateinit var page: VitaBridgePageBuilder
    private val prefs by lazy { VitaBridgePrefs(this) }
    private val secrets by lazy { VitaBridgeSecretStore(applicationContext) }
    /**
     * True while a perform() block runs. render() reads it to disable every action row, and
     * perform() reads it to refuse a second job.
     */
    private var busy = false
    /**
     * Pure view state that only toggleAdvanced() flips. It is not saved, so a recreated activity
     * starts collapsed.
     */
    private var advancedServerExpanded = false
    /**
     * Capabilities from the most recent successful probe. A failed probe leaves the previous value
     * in place.
     */
    private var capabilities = CloudAuthCapabilities()
    /**
     * The server string whose capabilities were last requested. The probe coroutine compares
     * against it to drop results from a server that was changed mid-request, and resetServer() and
     * invalid URLs set it back to null.
     */
    private var probedServer: String? = null
    /**
     * Set from the outcome of the latest probe that still matches probedServer. When true, the
     * signed-out view shows the outage banner and hides the register and create rows.
     */
    private var serverUnreachable = false
    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, as the
     * AndroidX result API requires.
     */
    private val cloudAuthLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A cancelled flow, or one that returns no intent, leaves the screen unchanged.
        if (result.resultCode != Activity.RESULT_OK || data == null) return@registerForActivityResult
        // Missing string extras become empty strings for the required fields and null for the
        // optional ones. A missing retention value becomes 0.
        val session = CloudV1Session(
            server = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_SERVER).orEmpty(),
            accountId = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_ACCOUNT_ID).orEmpty(),
            accessToken = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_ACCESS_TOKEN).orEmpty(),
            refreshToken = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_REFRESH_TOKEN).orEmpty(),
            expiresAt = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_EXPIRES_AT),
            authMode = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_AUTH_MODE).orEmpty(),
            mcpToken = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_MCP_TOKEN),
            mcpTokenPrefix = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_MCP_TOKEN_PREFIX),
            emailMasked = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_EMAIL_MASKED),
            emailFull = data.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_EMAIL_FULL),
            retentionDays = data.getIntExtra(VitaBridgeCloudAuthActivity.EXTRA_RETENTION_DAYS, 0),
        )
        // No success toast here. After activation, the render() in perform() switches the page to
        // the signed-in view.
        perform(null) {
            activateSession(session)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        installVitaBridgeGlobalExceptionBoundary(this, true)
        // Runs before super.onCreate and before the page builder reads any string resource.
        AndroidUtils.setLanguage(this, GBApplication.getLanguage())
        super.onCreate(savedInstanceState)
        page = VitaBridgePageBuilder(this, getString(R.string.vb_cloud_account), showEdge = true)
        render()
        // The first probe is not forced, so it runs only when the stored server differs from
        // probedServer.
        probeServerCapabilitiesIfNeeded(false)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds on every return so that session or server changes made on other screens show
        // up. The probe call is a no-op unless the server string changed.
        render()
        probeServerCapabilitiesIfNeeded(false)
    }

    /**
     * Fetches the auth capabilities of the configured server while no session is stored.
     *
     * [force] re-probes even a server that was already checked; without it, only a changed
     * server string is probed.
     */
    private fun probeServerCapabilitiesIfNeeded(force: Boolean) {
        // A stored session means the signed-in view, which ignores capabilities, so no request is
        // made. If reading the session throws, the result counts as no session and probing goes
        // ahead.
        if (secrets.runCatching { cloudV1Session() }.getOrNull() != null) return
        val server = prefs.cloudServer.trim()
        if (!VitaBridgeCloudClient.isValidServerUrl(server)) {
            // Earlier results are cleared, and the page redrawn, only if a server had been probed
            // before. Repeated invalid input does not re-render.
            if (probedServer != null) {
                probedServer = null
                capabilities = CloudAuthCapabilities()
                render()
            }
            return
        }
        // Example: calling this twice from onResume with the same server sends only one request.
        // Calls from editServer or retryAfterOutage pass force to get past this check.
        if (!force && server == probedServer) return
        // Set before the launch, so a second call made during the fetch sees the same server and
        // does not start a duplicate request.
        probedServer = server
        lifecycleScope.launch {
            val caps = withContext(Dispatchers.IO) {
                // Any exception becomes a failed Result rather than crashing the coroutine, and
                // that failure drives the outage banner.
                runCatching { VitaBridgeCloudClient(server).getAuthCapabilities() }
            }
            // If the user switched servers while the request was in flight, probedServer no longer
            // matches and this outcome is thrown away.
            if (probedServer == server) {
                serverUnreachable = caps.isFailure
                caps.getOrNull()?.let { capabilities = it }
                render()
            }
        }
    }

    // Runs the block off the main thread while the screen is marked busy; ignored while busy.
    private fun perform(doneMessage: String?, block: suspend () -> Unit): Unit? {
        if (busy) return null
        busy = true
        render()
        lifecycleScope.launch {
            // The block runs on the IO dispatcher. Any exception it throws is caught here and
            // becomes a long toast with its message, or with its class text if there is no
            // message.
            val outcome = runCatching { withContext(Dispatchers.IO) { block() } }
            // Cleared before the toasts and the final render(), so that render() enables the
            // controls again.
            busy = false
            outcome.onSuccess {
                if (doneMessage != null) {
                    Toast.makeText(this@VitaBridgeAccountActivity, doneMessage, Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                Toast.makeText(this@VitaBridgeAccountActivity, it.message ?: it.toString(), Toast.LENGTH_LONG).show()
            }
            render()
        }
        return Unit
    }

    /**
     * Removes every view and rebuilds from scratch, so each builder call below must read the
     * current state rather than cached views. If reading the session throws, only the storage
     * error row is shown.
     */
    private fun render() {
        page.pois.removeAllViews()
        val session = secrets.runCatching { cloudV1Session() }.getOrElse {
            page.row(page.section(), getString(R.string.vb_cloud_storage_error))
            return
        }

        if (session != null) {
            // The full address wins over the masked one. A blank value counts as absent, so if
            // both are blank no email row is drawn.
            val emailDisplay = session.emailFull?.takeIf { it.isNotBlank() }
                ?: session.emailMasked?.takeIf { it.isNotBlank() }
            val backupPoints = session.recoveryCode

            page.row(
                page.section(),
                getString(R.string.vb_cloud_goto_connect_title),
                getString(R.string.vb_cloud_goto_connect_sub),
                badge = IconBadge(R.drawable.ic_vb_cloud, R.color.vb_teal_ink, R.color.vb_teal_tint),
                enabled = !busy,
                chevron = true,
            ) {
                openAccountOverview()
            }

            page.section(bottomGapDp = 12).let { section ->
                emailDisplay?.let {
                    val title = getString(R.string.vb_cloud_email_row_title)
                    // The tap copies the shown address, which may be the masked form when no full
                    // address is stored.
                    page.row(section, title, it) { copyEmail(title, it) }
                    section.addDivider()
                }
                page.row(section, getString(R.string.vb_cloud_server), session.server)
                section.addDivider()
                page.row(section, getString(R.string.vb_cloud_account_id_label), session.accountId) { copyAccountId(session) }
                // Here && binds before ||. Example: an anonymous session with no email and no code
                // shows a disabled row marked unavailable. An "email" session with no stored code
                // shows no row at all.
                val showRecovery = emailDisplay == null && session.authMode != "email" || !backupPoints.isNullOrBlank()
                if (showRecovery) {
                    section.addDivider()
                    val hasCode = !backupPoints.isNullOrBlank()
                    page.row(
                        section,
                        getString(R.string.vb_cloud_recovery_row_title),
                        getString(
                            if (hasCode) R.string.vb_cloud_recovery_row_available
                            else R.string.vb_cloud_recovery_row_unavailable,
                        ),
                        enabled = hasCode,
                    ) { copyRecovery(session) }
                }
                section.addDivider()
                val hasCachedToken = !session.mcpToken.isNullOrBlank()
                val mcpPrefix = session.mcpTokenPrefix
                val mcpLabel = session.mcpTokenLabel
                // Worked cases: no cached token gives the no-cache text. Label "Laptop" with
                // prefix "ab12" gives the labeled text, prefix only gives the ready text, and a
                // token with neither gives the generic text.
                val manageSubtitle = when {
                    !hasCachedToken -> getString(R.string.vb_cloud_keys_manage_sub_no_cache)
                    !mcpLabel.isNullOrBlank() && !mcpPrefix.isNullOrBlank() ->
                        getString(R.string.vb_cloud_keys_manage_sub_labeled, mcpLabel, mcpPrefix)
                    !mcpPrefix.isNullOrBlank() -> getString(R.string.vb_cloud_keys_manage_sub_ready, mcpPrefix)
                    else -> getString(R.string.vb_cloud_keys_manage_sub_generic)
                }
                section.addView(
                    actionRow(
                        context = this,
                        title = getString(R.string.vb_cloud_keys_manage_title),
                        actionLabel = getString(R.string.vb_cloud_keys_manage_action),
                        subtitle = manageSubtitle,
                        tone = Tone.SECONDARY,
                        enabled = !busy,
                    ) {
                        // Receives the session captured during this render. The manager's callback
                        // re-renders, so this subtitle follows cache changes.
                        manageKeys(session)
                    }.root,
                )
                // An exact string comparison with the same server string that resetServer()
                // writes, so any other spelling of that address hides the perk row.
                if (session.server == "https://api.healthcloud.example") {
                    section.addDivider()
                    page.row(
                        section,
                        getString(R.string.vb_cloud_beta_perk_row_title),
                        getString(R.string.vb_cloud_beta_perk_row_sub),
                    )
                }
            }

            page.section(
                title = getString(R.string.vb_cloud_danger_section_title),
            ).let { section ->
                section.addView(
                    actionRow(
                        context = this,
                        title = getString(R.string.vb_cloud_rotate_token),
                        actionLabel = getString(R.string.vb_cloud_keys_revoke_action),
                        subtitle = getString(R.string.vb_cloud_rotate_confirm_message),
                        tone = Tone.SECONDARY,
                        enabled = !busy,
                    ) {
                        confirmRotate(session)
                    }.root,
                )
                section.addDivider()
                section.addView(
                    actionRow(
                        context = this,
                        title = getString(R.string.vb_cloud_sign_out),
                        actionLabel = getString(R.string.vb_cloud_sign_out),
                        subtitle = getString(R.string.vb_cloud_signed_in),
                        tone = Tone.SECONDARY,
                        enabled = !busy,
                    ) {
                        confirmSignOut(session)
                    }.root,
                )
            }

            page.section(bottomGapDp = 12).let { section ->
                section.addView(
                    actionRow(
                        context = this,
                        title = getString(R.string.vb_cloud_clear_data_title),
                        actionLabel = getString(R.string.vb_cloud_clear_data_action),
                        subtitle = getString(R.string.vb_cloud_clear_data_subtitle),
                        tone = Tone.DANGER_TONAL,
                        enabled = !busy,
                    ) {
                        confirmClearData(session)
                    }.root,
                )
                section.addDivider()
                section.addView(
                    actionRow(
                        context = this,
                        title = getString(R.string.vb_cloud_delete_account_title),
                        actionLabel = getString(R.string.vb_cloud_delete_account_action),
                        subtitle = getString(R.string.vb_cloud_delete_account_subtitle),
                        tone = Tone.DANGER_TONAL,
                        enabled = !busy,
                    ) {
                        confirmDeleteAccount(session)
                    }.root,
                )
            }

            // Signed-in pages pass the session's retention days, which may be 0 when the auth
            // result left them out. The return skips the signed-out layout.
            page.pois.addView(VitaBridgeCloudAuthDialogs.buildSecurityNoticeSection(this, session.retentionDays, 6))
            return
        }

        val section = page.section()
        // Gates only the register and create rows. Login, reset and recovery login stay available
        // while registration is closed or during maintenance.
        val howBannerShown = !serverUnreachable && capabilities.registrationOpen
        if (serverUnreachable) {
            section.addView(
                VitaBridgeCloudAuthDialogs.buildAmberStatusBanner(
                    this,
                    title = getString(R.string.vb_cloud_outage_title),
                    body = getString(R.string.vb_cloud_outage_body),
                    actionLabel = getString(R.string.vb_cloud_outage_retry),
                    action = { retryAfterOutage() },
                ),
            )
        } else {
            // The first match wins: maintenance hides the capacity banner, and the beta perk
            // banner shows only when neither applies and the default server is in use.
            when {
                capabilities.maintenanceMode -> section.addView(
                    VitaBridgeCloudAuthDialogs.buildAmberStatusBanner(
                        this,
                        title = getString(R.string.vb_cloud_maintenance_title),
                        body = capabilities.maintenanceMessage.ifBlank {
                            // A blank server message falls back to the built-in maintenance text.
                            getString(R.string.vb_cloud_maintenance_body)
                        },
                    ),
                )

                capabilities.registrationFull -> section.addView(
                    VitaBridgeCloudAuthDialogs.buildAmberStatusBanner(
                        this,
                        title = getString(R.string.vb_cloud_capacity_full_title),
                        body = getString(R.string.vb_cloud_capacity_full_body),
                        actionLabel = if (capabilities.waitlistEnabled) getString(R.string.vb_cloud_waitlist_action) else null,
                        action = if (capabilities.waitlistEnabled) { { showWaitlist() } } else null,
                    ),
                )

                !prefs.isCloudServerCustomized -> section.addView(VitaBridgeCloudAuthDialogs.buildBetaPerkBanner(this))
            }
        }
        // The email block is drawn when the server allows email, and also when it offers neither
        // email nor anonymous sign-in, so the page never ends up with no sign-in options.
        if (capabilities.emailEnabled || !capabilities.anonymousEnabled) {
            if (howBannerShown) {
                section.addView(
                    actionRow(
                        context = this,
                        title = getString(R.string.vb_cloud_email_register_title),
                        actionLabel = getString(if (busy) R.string.vb_cloud_connecting else R.string.vb_cloud_email_register_action),
                        subtitle = getString(R.string.vb_cloud_email_register_subtitle),
                        tone = Tone.PRIMARY,
                        enabled = !busy,
                    ) {
                        launchAuth(VitaBridgeCloudAuthActivity.Mode.REGISTER)
                    }.root,
                )
                section.addDivider()
            }
            section.addView(
                actionRow(
                    context = this,
                    title = getString(R.string.vb_cloud_email_login_title),
                    actionLabel = getString(R.string.vb_cloud_email_login_action),
                    subtitle = getString(R.string.vb_cloud_email_login_subtitle),
                    tone = Tone.SECONDARY,
                    enabled = !busy,
                ) {
                    launchAuth(VitaBridgeCloudAuthActivity.Mode.LOGIN)
                }.root,
            )
            section.addDivider()
            section.addView(
                actionRow(
                    context = this,
                    title = getString(R.string.vb_cloud_email_reset_title),
                    actionLabel = getString(R.string.vb_cloud_email_reset_submit),
                    subtitle = getString(R.string.vb_cloud_email_reset_subtitle),
                    tone = Tone.SECONDARY,
                    enabled = !busy,
                ) {
                    launchAuth(VitaBridgeCloudAuthActivity.Mode.RESET_PASSWORD)
                }.root,
            )
        }
        if (capabilities.anonymousEnabled) {
            // With both paths enabled, the anonymous rows get their own titled section. Otherwise
            // they join the first section, and the create row is styled as the primary action.
            val anonSection = if (capabilities.emailEnabled) {
                page.section(title = getString(R.string.vb_cloud_anon_section_title))
            } else {
                section
            }
            if (howBannerShown) {
                anonSection.addView(
                    actionRow(
                        context = this,
                        title = getString(R.string.vb_cloud_anon_create_title),
                        actionLabel = getString(if (busy) R.string.vb_cloud_connecting else R.string.vb_cloud_anon_create_action),
                        subtitle = getString(R.string.vb_cloud_anon_create_subtitle),
                        tone = if (capabilities.emailEnabled) Tone.SECONDARY else Tone.PRIMARY,
                        enabled = !busy,
                    ) {
                        createAnonymous()
                    }.root,
                )
                anonSection.addDivider()
            }
            anonSection.addView(
                actionRow(
                    context = this,
                    title = getString(R.string.vb_cloud_recovery_login_title),
                    actionLabel = getString(R.string.vb_cloud_recovery_login_action),
                    subtitle = getString(R.string.vb_cloud_recovery_login_subtitle),
                    tone = Tone.SECONDARY,
                    enabled = !busy,
                ) {
                    recoveryLogin()
                }.root,
            )
        }
        page.section(bottomGapDp = 12).let { settingsSection ->
            val customized = prefs.isCloudServerCustomized
            // The subtitle shows the current server only when it differs from the default.
            val advancedSubtitle = if (customized) {
                getString(R.string.vb_cloud_advanced_server_sub_custom, prefs.cloudServer)
            } else {
                getString(R.string.vb_cloud_advanced_server_sub_default)
            }
            settingsSection.addView(
                row(
                    context = this,
                    title = getString(R.string.vb_cloud_advanced_server_title),
                    subtitle = advancedSubtitle,
                    actionLabel = getString(if (advancedServerExpanded) R.string.vb_webhook_ai_collapse else R.string.vb_webhook_ai_expand),
                    chevron = false,
                    enabled = !busy,
                ) { toggleAdvanced() }.root,
            )
            // The server row and the reset row exist only while the section is expanded. The reset
            // row also needs a server that differs from the default.
            if (advancedServerExpanded) {
                settingsSection.addDivider()
                page.row(
                    settingsSection,
                    getString(R.string.vb_cloud_server),
                    prefs.cloudServer,
                    enabled = !busy,
                ) { editServer() }
                if (customized) {
                    settingsSection.addDivider()
                    page.row(
                        settingsSection,
                        getString(R.string.vb_cloud_server_reset_default),
                        getString(R.string.vb_cloud_server_reset_default_sub, "https://api.healthcloud.example"),
                        enabled = !busy,
                    ) { resetServer() }
                }
            }
        }
        // No session exists here, so a fixed retention of 30 is shown instead of a per-account
        // value.
        page.pois.addView(VitaBridgeCloudAuthDialogs.buildSecurityNoticeSection(this, 30, 6))
    }


    private fun openAccountOverview() {
        startActivity(Intent(this, VitaBridgeDataOutletsActivity::class.java))
    }

    private fun copyEmail(title: String, email: String) {
        VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(
            context = this,
            label = title,
            value = email,
        )
    }

    private fun copyAccountId(session: CloudV1Session) {
        val label = getString(R.string.vb_cloud_account_id_label)
        val accountId = session.accountId
        // If the service does not cast to ClipboardManager, the copy is skipped.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText(label, accountId))
        Toast.makeText(this, getString(R.string.vb_cloud_account_id_copied), Toast.LENGTH_SHORT).show()
    }

    private fun copyRecovery(session: CloudV1Session) {
        // Returns quietly without a code. The row is disabled in that case, so the row itself
        // cannot trigger this.
        val code = session.recoveryCode ?: return
        // Account id and code are copied together on two lines, for example "acc1" then "CODE",
        // because recovery login asks for both.
        VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(
            context = this,
            label = getString(R.string.vb_cloud_recovery_row_title),
            value = "${session.accountId}\n$code",
        )
        Toast.makeText(this, getString(R.string.vb_cloud_recovery_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * When the manager changes the cached token, the page is rebuilt so the key subtitle stays
     * current.
     */
    private fun manageKeys(session: CloudV1Session) {
        VitaBridgeCloudAuthDialogs.showApiKeyManager(
            context = this,
            session = session,
            secrets = secrets,
            promptTemplate = AssistantPromptTemplate.UNIVERSAL,
            onCacheChanged = {
                render()
            },
        )
    }

    private fun confirmRotate(session: CloudV1Session) {
        VitaBridgeDialogs.showConfirm(
            context = this,
            title = getText(R.string.vb_cloud_rotate_confirm_title),
            message = getText(R.string.vb_cloud_rotate_confirm_message),
            confirmText = getText(R.string.vb_cloud_rotate_token),
        ) {
            // Runs only after the user confirms. The dialog only calls back; the busy guard and
            // the background work come from rotateToken's perform().
            rotateToken(session)
        }
    }

    private fun confirmSignOut(session: CloudV1Session) {
        VitaBridgeDialogs.showConfirm(
            context = this,
            title = getText(R.string.vb_cloud_sign_out),
            message = getText(R.string.vb_cloud_sign_out_v1),
            confirmText = getText(R.string.vb_cloud_sign_out),
        ) {
            // No success toast: the page switching to the signed-out view is the feedback.
            perform(null) { signOut(session) }
        }
    }

    private fun confirmClearData(session: CloudV1Session) {
        VitaBridgeDialogs.showConfirm(
            context = this,
            title = getText(R.string.vb_cloud_clear_data_title),
            message = getText(R.string.vb_cloud_clear_data_confirm),
            confirmText = getText(R.string.vb_cloud_clear_data_action),
        ) {
            // No success toast is set, so a finished clear shows only the re-rendered page.
            perform(null) { clearData(session) }
        }
    }

    private fun confirmDeleteAccount(session: CloudV1Session) {
        VitaBridgeDialogs.showConfirm(
            context = this,
            title = getText(R.string.vb_cloud_delete_account_title),
            message = getText(R.string.vb_cloud_delete_account_confirm),
            confirmText = getText(R.string.vb_cloud_delete_account_action),
        ) {
            // Deletion is the only confirm flow with a success toast.
            perform(getString(R.string.vb_cloud_delete_account_done)) { deleteAccount(session) }
        }
    }

    private fun rotateToken(session: CloudV1Session) {
        // If the rotation throws, the stored session is left unchanged and the error appears as a
        // toast.
        perform(getString(R.string.vb_cloud_rotate_done)) { rotateMcp(session) }
    }

    private fun showWaitlist() {
        VitaBridgeCloudAuthDialogs.showWaitlistDialog(this, prefs.cloudServer)
    }

    private fun retryAfterOutage() {
        // Cleared before probing so the outage banner goes away at once. The forced probe sets the
        // flag again if the server is still down.
        serverUnreachable = false
        // Forced, because the server string has not changed and an unforced probe would be
        // skipped.
        probeServerCapabilitiesIfNeeded(true)
        render()
    }

    private fun launchAuth(mode: VitaBridgeCloudAuthActivity.Mode) {
        // Passes the current capabilities so the auth screen can match what the server offers. Its
        // result arrives in cloudAuthLauncher.
        val server = requireConfiguredServer() ?: return
        cloudAuthLauncher.launch(
            VitaBridgeCloudAuthActivity.createIntent(
                context = this,
                mode = mode,
                server = server,
                capabilities = capabilities,
                enqueueSync = true,
            ),
        )
    }

    private fun createAnonymous() {
        // Without a valid server, requireConfiguredServer has already opened the server editor, so
        // no dialog appears here.
        val server = requireConfiguredServer() ?: return
        VitaBridgeDialogs.showTextInput(
            context = this,
            title = getText(R.string.vb_cloud_invite_dialog_title),
            subtitle = getText(R.string.vb_cloud_invite_dialog_subtitle),
            spec = InputFieldSpec(
                hint = getText(R.string.vb_cloud_invite_hint),
                inputType = InputType.TYPE_CLASS_TEXT,
            ),
            positiveText = getText(R.string.vb_cloud_anon_create_action),
            allowEmpty = true,
        ) { inviteCode ->
            perform(null) {
                // The input has no validator, so an empty invite code is sent as typed and the
                // server decides whether to accept it.
                val result = VitaBridgeCloudClient(server).register(ZoneId.systemDefault().id, Build.MODEL.orEmpty(), inviteCode)
                // The recovery code is saved with the session so the signed-in page can offer to
                // copy it. authMode "anonymous" keeps the recovery row visible.
                activateSession(
                    CloudV1Session(
                        server = result.server,
                        accountId = result.accountId,
                        accessToken = result.accessToken,
                        refreshToken = result.refreshToken,
                        expiresAt = result.expiresAt,
                        authMode = "anonymous",
                        mcpToken = result.mcpToken,
                        mcpTokenPrefix = result.mcpTokenPrefix,
                        recoveryCode = result.recoveryCode,
                    ),
                )
            }
            // Returned as soon as the work is queued. The account call's outcome is reported later
            // through perform()'s toast.
            true
        }
    }

    private fun recoveryLogin() {
        val server = requireConfiguredServer() ?: return
        VitaBridgeDialogs.showMultiTextInput(
            context = this,
            title = getText(R.string.vb_cloud_recovery_login_title),
            subtitle = getText(R.string.vb_cloud_recovery_login_subtitle),
            specs = listOf(
                InputFieldSpec(
                    hint = getText(R.string.vb_cloud_account_id_hint),
                    label = getText(R.string.vb_cloud_account_id_label),
                    validator = { value -> if (value.isBlank()) getText(R.string.vb_cloud_account_id_required) else null },
                ),
                InputFieldSpec(
                    hint = getText(R.string.vb_cloud_recovery_code_hint),
                    label = getText(R.string.vb_cloud_recovery_code_label),
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    validator = { value -> if (value.isBlank()) getText(R.string.vb_cloud_recovery_code_required) else null },
                ),
            ),
            positiveText = getText(R.string.vb_cloud_recovery_login_action),
        ) { values ->
            perform(null) {
                // values keeps the order of the fields list: account id first, then recovery code.
                // Both are checked as non-blank before this runs.
                val result = VitaBridgeCloudClient(server).login(values[0], values[1], Build.MODEL.orEmpty())
                // No recovery code is stored. With no email shown, the recovery row still appears,
                // disabled and marked unavailable.
                activateSession(
                    CloudV1Session(
                        server = result.server,
                        accountId = result.accountId,
                        accessToken = result.accessToken,
                        refreshToken = result.refreshToken,
                        expiresAt = result.expiresAt,
                        authMode = "recovery",
                        mcpToken = result.mcpToken,
                        mcpTokenPrefix = result.mcpTokenPrefix,
                    ),
                )
            }
            // Like createAnonymous, this returns before the login request finishes.
            true
        }
    }

    private fun editServer() {
        VitaBridgeDialogs.showTextInput(
            context = this,
            title = getText(R.string.vb_cloud_server),
            subtitle = null,
            spec = InputFieldSpec(
                hint = "https://api.healthcloud.example",
                initialText = prefs.cloudServer,
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                validator = { value ->
                    if (VitaBridgeCloudClient.isValidServerUrl(value)) null else getText(R.string.vb_cloud_server_https_hint)
                },
            ),
            positiveText = getText(R.string.vb_ui_s_fadf24db),
        ) { value ->
            prefs.setCloudServer(VitaBridgeCloudClient.normalizeServer(value))
            // render() shows the new server right away. The forced probe then fetches its
            // capabilities, and is skipped only while a session is stored.
            render()
            probeServerCapabilitiesIfNeeded(true)
            true
        }
    }

    private fun toggleAdvanced() {
        // Only flips view state. render() runs so the chevron label and the extra rows match the
        // new state.
        advancedServerExpanded = !advancedServerExpanded
        render()
    }

    private fun resetServer() {
        prefs.setCloudServer("https://api.healthcloud.example")
        // Clearing probedServer and capabilities here means the banners of the old custom server
        // are not drawn while the new probe runs.
        probedServer = null
        capabilities = CloudAuthCapabilities()
        Toast.makeText(this, getString(R.string.vb_cloud_server_reset_done), Toast.LENGTH_SHORT).show()
        render()
        probeServerCapabilitiesIfNeeded(true)
    }

    /**
     * Returns the server only if it passes validation. Otherwise it shows a toast, opens the
     * editor, and returns null so callers stop.
     */
    private fun requireConfiguredServer(): String? {
        val server = prefs.cloudServer
        if (VitaBridgeCloudClient.isValidServerUrl(server)) return server
        Toast.makeText(this, getString(R.string.vb_cloud_server_required_toast), Toast.LENGTH_SHORT).show()
        editServer()
        return null
    }

    private suspend fun activateSession(session: CloudV1Session) {
        // All preference and secret changes run inside one updateWebhookConfiguration block, so
        // the sync coordinator sees them together.
        VitaBridgeSyncCoordinator.updateWebhookConfiguration { applyCloudSession(session) }
    }

    /** Makes [session] the stored cloud session; runs inside updateWebhookConfiguration. */
    internal fun applyCloudSession(session: CloudV1Session) {
        secrets.saveCloudV1Session(session)
        // The server in the returned session replaces the configured one, so later calls go to
        // wherever the account actually lives.
        prefs.setCloudServer(session.server)
        prefs.setCloudEnabled(true)
        // The cloud change token and backfill checkpoint are dropped so that nothing from an
        // earlier session carries into the new account's sync.
        prefs.setChangesToken("cloud", null)
        prefs.clearCloudBackfillCheckpoint()
    }

    private fun rotateMcp(session: CloudV1Session) {
        val client = VitaBridgeCloudClient(session.server)
        // executeWithAutoRefresh hands the lambda the access token to send. Any failure in the
        // request or in parsing the response leaves the stored session untouched.
        val result = client.executeWithAutoRefresh(secrets, null) { token ->
            val json = client.executeJson("POST", "/v1/mcp/credentials/rotate", token, "{}")
            val server = client.server
            // Only the token and the prefix are required. The URL fields fall back to paths built
            // from the client's server when the response leaves them out.
            CloudRotateMcpResult(
                VitaBridgeCloudClient.requireNonBlank("mcp_token", json),
                VitaBridgeCloudClient.requireNonBlank("mcp_token_prefix", json),
                json.optString("mcp_url", "$server/mcp"),
                json.optString("rest_base_url", "$server/v1/health"),
                json.optString("rest_guide_url", "$server/v1/health/guide"),
            )
        }!!
        // Only the MCP token and prefix change; the rest of the currently stored session is kept.
        secrets.saveCloudV1Session(
            (secrets.cloudV1Session() ?: session).copy(mcpToken = result.mcpToken, mcpTokenPrefix = result.mcpTokenPrefix),
        )
    }

    private fun clearData(session: CloudV1Session) {
        val client = VitaBridgeCloudClient(session.server)
        client.executeWithAutoRefresh(secrets, null) { token ->
            val json = client.executeJson("DELETE", "/v1/account/data", token)
            CloudClearDataResult(
                json.optInt("deleted_records", 0),
                json.optInt("deleted_events", 0),
                json.optInt("deleted_devices", 0),
            )
        }
    }

    private suspend fun signOut(session: CloudV1Session) {
        // The backfill worker is cancelled before anything else, so it does not keep uploading
        // while the session is being removed.
        VitaBridgeUiHelpers.cancel(applicationContext)
        // Best effort: the local session is cleared even if the server call fails.
        runCatching {
            val client = VitaBridgeCloudClient(session.server)
            // The refresh token is sent trimmed, and only when present; otherwise the logout body
            // is an empty JSON object.
            val body = JSONObject()
            val refreshToken = session.refreshToken
            if (!refreshToken.isNullOrBlank()) {
                body.put("refresh_token", refreshToken.trim())
            }
            // Sends the stored access token directly, without the auto-refresh wrapper.
            client.executeJson("POST", "/v1/auth/logout", session.accessToken, body.toString())
        }
        // Runs whether or not the logout request succeeded, so signing out always clears local
        // state.
        VitaBridgeSyncCoordinator.updateWebhookConfiguration { clearCloudSession() }
        // The sync schedule and outlet listeners are refreshed after the session is gone, so they
        // see cloud as disabled.
        VitaBridgeScheduler.reschedulePeriodicSync(applicationContext)
        VitaBridgeHealthStore.notifyOutletsChanged(applicationContext)
    }

    /**
     * Unlike signOut, a failed delete request throws out of this method before any local cleanup
     * runs. The session stays, and perform() shows the error.
     */
    private suspend fun deleteAccount(session: CloudV1Session) {
        VitaBridgeUiHelpers.cancel(applicationContext)
        val client = VitaBridgeCloudClient(session.server)
        // The lambda returns Unit because only the request's success matters here.
        client.executeWithAutoRefresh(secrets, null) { token ->
            client.executeJson("DELETE", "/v1/account", token)
            Unit
        }
        VitaBridgeSyncCoordinator.updateWebhookConfiguration { clearCloudSession() }
        VitaBridgeScheduler.reschedulePeriodicSync(applicationContext)
        VitaBridgeHealthStore.notifyOutletsChanged(applicationContext)
    }

    /**
     * Called inside updateWebhookConfiguration by both sign-out and delete. It turns cloud off and
     * removes the token key directly in SharedPreferences, then clears the backfill checkpoint and
     * the stored session.
     */
    private fun clearCloudSession() {
        prefs.prefs.edit()
            .putBoolean("vitabridge_cloud_enabled", false)
            .remove("vitabridge_hc_token_cloud")
            .apply()
        prefs.clearCloudBackfillCheckpoint()
        secrets.clearCloudV1Session()
    }
}

/**
 * Registers this device with the cloud service, stores the new session in the webhook
 * configuration and refreshes the periodic sync and the outlets.
 */
internal suspend fun VitaBridgeAccountActivity.registerCloudSession(
    baseUrl: String,
    deviceLabel: String,
): CloudV1Session {
    val client = VitaBridgeCloudClient(baseUrl)
    val timeZone = ZoneId.systemDefault().id
    val model = Build.MODEL ?: ""
    // A missing or blank model falls back to "Android".
    val deviceName = if (model.isBlank()) "Android" else model
    val label = deviceLabel.trim()
    // The label is trimmed first, so a label of only spaces falls back to the model name.
    val session = client.register(timeZone, if (label.isNotEmpty()) label else deviceName, null)
    VitaBridgeSyncCoordinator.updateWebhookConfiguration { applyCloudSession(session) }
    VitaBridgeScheduler.reschedulePeriodicSync(applicationContext)
    VitaBridgeHealthStore.notifyOutletsChanged(applicationContext)
    return session
}
