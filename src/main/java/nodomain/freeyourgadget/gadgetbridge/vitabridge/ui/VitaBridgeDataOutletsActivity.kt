/*
 * The data outlets screen: the cloud account, the webhook and the file outlet, each with its on/off
 * switch, status lamp and set-up panel, and the events they are sent. The panels are built in code
 * and redrawn from the stored settings by renderAll and renderOutletPanel; the actions are the
 * VitaBridgeDataOutletsActivity* callback classes. The extension functions below refresh the cloud
 * server's capabilities and apply webhook settings in lifecycleScope and skip re-rendering once the
 * activity is finishing or destroyed.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.SinkHealth
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSafExportSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSyncCoordinator
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup
import nodomain.freeyourgadget.gadgetbridge.vitabridge.buildAssistantPrompt
import nodomain.freeyourgadget.gadgetbridge.util.DateTimeUtils
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeDataOutletsActivity : AppCompatActivity() {
    /** The panels of the screen, in tab order; SETUP is the cloud account's. */
    enum class Outlet { SETUP, WEBHOOK, FILE }

    var advancedServerExpanded = false
    var advancedWebhookExpanded = false
    var aiGuideExpanded = true
    var backfillExpanded = false
    var moreFormatsExpanded = false
    var syncAdvancedExpanded = false
    var configuringCloud = false
    var syncingCloud = false
    var initialCloudSyncing = false
    var testingWebhook = false
    var cloudCapabilities = CloudAuthCapabilities()
    var cloudServerUnreachable = false
    var probedCloudServer: String? = null
    val cloudSecrets: VitaBridgeSecretStore by lazy { VitaBridgeSecretStore(applicationContext) }
    var selectedOutlet = Outlet.SETUP
    var selectedPromptTemplate = AssistantPromptTemplate.UNIVERSAL
    var outletPanel: LinearLayout? = null
    var latestBackfillWorkInfo: WorkInfo? = null
    var lastObservedBackfillRunning = false
    val uiHelpers = VitaBridgeUiHelpers
    lateinit var safDirLauncher: ActivityResultLauncher<Intent>
    lateinit var cloudAuthLauncher: ActivityResultLauncher<Intent>
    private lateinit var page: VitaBridgePage
    private lateinit var prefs: VitaBridgePrefs
    private var backfillProgress: TextView? = null

    /** Every delivery, outlet change or setting change elsewhere redraws the screen. */
    private val healthUpdated = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = renderAll()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        VitaBridgeTheme.apply(this, true)
        super.onCreate(savedInstanceState)
        prefs = VitaBridgePrefs(this)
        safDirLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), VitaBridgeDataOutletsActivityResultCallback(this, 0))
        cloudAuthLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), VitaBridgeDataOutletsActivityResultCallback(this, 1))
        selectedOutlet = when (intent.getStringExtra(EXTRA_OUTLET)) {
            "webhook" -> Outlet.WEBHOOK
            "file", "saf" -> Outlet.FILE
            else -> Outlet.SETUP
        }
        page = VitaBridgePage(this, getString(R.string.vb_outlets_title), false)
        renderAll()
        LocalBroadcastManager.getInstance(this).registerReceiver(healthUpdated, IntentFilter(ACTION_HEALTH_UPDATED))
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("VitaBridgeCloudBackfill")
            .observe(this) { VitaBridgeDataOutletsActivityValueCallback(this, 0).invoke(it) }
        probeCloudCapabilitiesIfNeeded(prefs, false)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(healthUpdated)
        super.onDestroy()
    }

    /** Redraws the outlet tabs, the selected outlet's panel and the events section. */
    fun renderAll() {
        val root = page.pois
        root.removeAllViews()
        val tabs = LinearLayout(this)
        Outlet.entries.forEachIndexed { index, outlet ->
            val label = getString(arrayOf(R.string.vb_outlets_tab_cloud, R.string.vb_outlets_tab_webhook, R.string.vb_outlets_tab_file)[index])
            val tone = if (outlet == selectedOutlet) VitaBridgeButtons.Tone.PRIMARY else VitaBridgeButtons.Tone.SECONDARY
            tabs.addView(VitaBridgeButtons.full(this, label, tone) {
                VitaBridgeDataOutletsActivityValueCallback(this, 1).invoke(index)
                renderAll()
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
        }
        root.addView(tabs)
        outletPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(outletPanel)
        renderOutletPanel()
        val events = page.section(getString(R.string.vb_outlets_events_title))
        page.row(events, getString(R.string.vb_ui_s_39ff3442), minuteText(prefs.morningWakeupStartMinute)) {
            pickTime(prefs.morningWakeupStartMinute, VitaBridgeDataOutletsActivityWakeupTimeSaver(prefs, this, 0))
        }
        page.addDivider(events)
        page.row(events, getString(R.string.vb_ui_s_6b9d7653), minuteText(prefs.morningWakeupEndMinute)) {
            pickTime(prefs.morningWakeupEndMinute, VitaBridgeDataOutletsActivityWakeupTimeSaver(prefs, this, 1))
        }
        page.addDivider(events)
        val days = listOf(7, 14, 30)
        page.row(events, getString(R.string.vb_ui_s_34fe38b7), getString(R.string.vitabridge_sync_lookback_summary, prefs.initialLookbackDays.toString())) {
            showSingleChoice(getString(R.string.vb_ui_s_34fe38b7), days.map { getString(R.string.vitabridge_sync_lookback_summary, it.toString()) },
                days.indexOf(prefs.initialLookbackDays)) { VitaBridgeDataOutletsActivitySyncOptionSelector(days, prefs, this).invoke(it) }
        }
    }

    /** Redraws the selected outlet's panel from the stored settings and delivery health. */
    fun renderOutletPanel() {
        val panel = outletPanel ?: return
        panel.removeAllViews()
        backfillProgress = null
        val store = VitaBridgeHealthStore(this)
        when (selectedOutlet) {
            Outlet.SETUP -> renderCloudPanel(panel, store.getSinkHealth("cloud"))
            Outlet.WEBHOOK -> renderWebhookPanel(panel, store.getSinkHealth("webhook"))
            Outlet.FILE -> renderFilePanel(panel, store.getSinkHealth("saf"))
        }
    }

    private fun card(panel: LinearLayout): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(getColor(R.color.vb_surface))
        }
        panel.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
    }

    /** The outlet's switch, its pipeline track and its status lamp. */
    private fun header(body: LinearLayout, title: String, enabled: Boolean, health: SinkHealth, kind: Byte, remote: Boolean) {
        val status = FrameLayout(this).apply { addView(statusRow(health, remote, enabled)) }
        page.toggle(body, title, enabled) { checked -> VitaBridgeDataOutletsActivitySwitchHandler(prefs, this, status, health, kind).invoke(checked) }
        body.addView(VitaBridgePipelineTrackView(this, null).apply {
            outletActive = enabled
            outletWarning = enabled && health.needsAttention
        }, LinearLayout.LayoutParams(-1, dp(14)).apply { setMargins(dp(16), 0, dp(16), dp(4)) })
        body.addView(status, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), 0, dp(16), dp(12)) })
    }

    /** The lamp of one outlet: off, needing attention (with the last failure), or its last delivery. */
    fun statusRow(health: SinkHealth, remote: Boolean, enabled: Boolean): View {
        val lamp = VitaBridgeStatusLampView(this)
        val last = if (health.lastSuccessMs > 0) DateTimeUtils.formatDateTime(java.util.Date(health.lastSuccessMs)) else null
        when {
            !enabled -> lamp.setLamp(VitaBridgeStatusLampView.Kind.OFF, getString(R.string.vb_outlets_lamp_off), false)
            health.needsAttention -> lamp.setLamp(VitaBridgeStatusLampView.Kind.WARN,
                getString(R.string.vb_lamp_needs_attention) + " · " + health.lastMessage +
                    (if (remote && health.httpCode != null) " (HTTP ${health.httpCode})" else ""), true)
            health.lastSuccessMs > 0 -> lamp.setLamp(VitaBridgeStatusLampView.Kind.OK, getString(R.string.vb_lamp_synced) + " · " + last, false)
            else -> lamp.setLamp(VitaBridgeStatusLampView.Kind.IDLE, getString(R.string.vb_outlets_lamp_waiting), false)
        }
        return lamp
    }

    private fun renderCloudPanel(panel: LinearLayout, health: SinkHealth) {
        val body = card(panel)
        header(body, getString(R.string.vb_outlets_tab_cloud), prefs.cloudEnabled, health, 1, true)
        page.row(body, getString(R.string.vb_cloud_advanced_server_title),
            prefs.cloudServer + if (cloudServerUnreachable) " · " + getString(R.string.vb_outlets_server_unreachable) else "") {
            VitaBridgeDataOutletsActivityPrefsAction(this, prefs, 13).invoke()
        }
        page.addDivider(body)
        if (cloudServerUnreachable) cloudAction(body, R.string.vb_cloud_outage_retry, 4)
        if (prefs.isCloudServerCustomized) cloudAction(body, R.string.vb_cloud_server_reset_default, 14)
        val session = runCatching { cloudSecrets.cloudV1Session() }.getOrNull()
        if (session == null) {
            // Signing in: e-mail register and log in on the sign-in screen, the anonymous account
            // and its recovery login here, the waiting list when the server is full.
            cloudAction(body, R.string.vb_cloud_email_register_title, 9)
            cloudAction(body, R.string.vb_cloud_email_login_title, 10)
            if (cloudCapabilities.anonymousEnabled) {
                cloudAction(body, R.string.vb_cloud_anon_create_action, 11)
                cloudAction(body, R.string.vb_cloud_recovery_login_title, 12)
            }
            if (cloudCapabilities.registrationFull) cloudAction(body, R.string.vb_cloud_waitlist_action, 7)
        }
        page.row(body, getString(R.string.vb_cloud_account), session?.let { it.emailMasked ?: it.accountId }) {
            VitaBridgeDataOutletsActivityAction(this, 21).invoke()
        }
        page.addDivider(body)
        page.row(body, getString(R.string.vitabridge_sync_now_title),
            if (syncingCloud) getString(R.string.vb_outlets_syncing) else null) { VitaBridgeDataOutletsActivityAction(this, 3).invoke() }
        page.addDivider(body)
        intervalRow(body, getString(R.string.vb_cloud_interval_title), prefs.cloudIntervalMinutes, 3)
        page.addDivider(body)
        page.toggle(body, getString(R.string.vb_outlets_workout_routes), prefs.prefs.getBoolean("vitabridge_cloud_sync_workout_routes", true)) {
            VitaBridgeDataOutletsActivityValueSaver(prefs, this, 0).invoke(it)
        }
        page.addDivider(body)
        page.row(body, getString(R.string.vb_outlets_delivery_log)) { VitaBridgeDataOutletsActivityAction(this, 5).invoke() }
        if (session != null) {
            val keys = card(panel)
            page.row(keys, getString(R.string.vb_cloud_copy_connect)) { VitaBridgeDataOutletsActivityAssistantAction(this, session, 0).invoke() }
            page.addDivider(keys)
            page.row(keys, getString(R.string.vb_cloud_more_formats)) { VitaBridgeDataOutletsActivityAction(this, 2).invoke() }
            if (moreFormatsExpanded) {
                val formats = listOf(R.string.vb_cloud_format_universal, R.string.vb_cloud_format_mcp_config, R.string.vb_cloud_format_rest_only).map { getString(it) }
                page.row(keys, formats[selectedPromptTemplate.ordinal]) {
                    showSingleChoice(getString(R.string.vb_cloud_more_formats), formats, selectedPromptTemplate.ordinal) { selectedPromptTemplate = AssistantPromptTemplate.entries[it]; renderOutletPanel() }
                }
                page.row(keys, getString(R.string.vb_cloud_copy_selected_format)) { VitaBridgeDataOutletsActivityAssistantAction(this, session, 3).invoke() }
            }
            page.addDivider(keys)
            page.row(keys, getString(R.string.vb_cloud_preview_dialog_title)) { VitaBridgeDataOutletsActivityAssistantAction(session, this).invoke() }
            page.addDivider(keys)
            page.row(keys, getString(R.string.vb_cloud_keys_manage_title)) { VitaBridgeDataOutletsActivityAssistantAction(this, session, 2).invoke() }
            val backfill = card(panel)
            page.row(backfill, getString(R.string.vb_outlets_backfill_title)) { VitaBridgeDataOutletsActivityExpandToggle(this, backfillExpanded, 0).invoke() }
            if (backfillExpanded) {
                // The range rows ask before a backfill starts; while one runs they do nothing.
                arrayOf(R.string.vb_outlets_backfill_90d, R.string.vb_outlets_backfill_1y, R.string.vb_outlets_backfill_all).forEachIndexed { index, label ->
                    page.row(backfill, getString(label)) { VitaBridgeDataOutletsActivityBackfillRangeAction(lastObservedBackfillRunning, this, session, index.toByte()).invoke() }
                }
                if (lastObservedBackfillRunning) page.row(backfill, getString(android.R.string.cancel)) { VitaBridgeDataOutletsActivityAction(this, 18).invoke() }
                // A backfill that stopped before its end (cancelled, failed, killed) keeps its checkpoint.
                else if (prefs.cloudBackfillResumeCursorDate.isNotBlank()) {
                    page.row(backfill, getString(R.string.vb_outlets_backfill_resume, prefs.cloudBackfillRange)) {
                        VitaBridgeDataOutletsActivityPrefsAction(this, prefs, 8).invoke()
                    }
                }
            }
            backfillProgress = page.label("", 12.5f, R.color.vb_ink3, false).apply { setPadding(dp(16), 0, dp(16), dp(12)) }
            backfill.addView(backfillProgress)
            bindBackfillProgressBox()
        }
    }

    /** A row of the cloud panel that runs action [classId] of VitaBridgeDataOutletsActivityPrefsAction. */
    private fun cloudAction(body: LinearLayout, title: Int, classId: Byte) {
        page.row(body, getString(title)) { VitaBridgeDataOutletsActivityPrefsAction(this, prefs, classId).invoke() }
        page.addDivider(body)
    }

    private fun renderWebhookPanel(panel: LinearLayout, health: SinkHealth) {
        val body = card(panel)
        header(body, getString(R.string.vitabridge_webhook_enabled_title), prefs.webhookEnabled, health, 2, true)
        page.row(body, getString(R.string.vitabridge_webhook_url_title), prefs.webhookUrl.ifBlank { getString(R.string.vitabridge_webhook_url_not_set) }) {
            VitaBridgeDialogs.showTextInput(this, getString(R.string.vb_ui_s_d0adcf93), VitaBridgeDialogs.InputFieldSpec(
                hint = "https://", initialText = prefs.webhookUrl, inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                validator = { VitaBridgeDataOutletsActivityValueCallback(this, 13).invoke(it) as CharSequence? },
            )) { VitaBridgeDataOutletsActivityValueSaver(prefs, this, 2).invoke(it) }
        }
        page.addDivider(body)
        page.row(body, getString(R.string.vb_webhook_paste_dialog_title)) { VitaBridgeDataOutletsActivityAction(this, 9).invoke() }
        page.addDivider(body)
        val secrets = cloudSecrets
        page.row(body, getString(R.string.vitabridge_webhook_bearer_title), secretText(secrets.bearerToken)) {
            VitaBridgeDataOutletsActivitySecretEditAction(0, secrets, this).invoke()
        }
        page.addDivider(body)
        page.row(body, getString(R.string.vitabridge_webhook_hmac_title), secretText(secrets.hmacSecret)) {
            VitaBridgeDataOutletsActivitySecretEditAction(1, secrets, this).invoke()
        }
        page.addDivider(body)
        intervalRow(body, getString(R.string.vb_ui_s_16351e58), prefs.webhookIntervalMinutes, 0)
        page.addDivider(body)
        page.row(body, getString(R.string.vitabridge_test_webhook_title),
            if (testingWebhook) getString(R.string.vb_outlets_syncing) else null) { VitaBridgeDataOutletsActivityAction(this, 10).invoke() }
        page.addDivider(body)
        page.row(body, getString(R.string.vitabridge_sync_now_title)) { lifecycleScope.launch { FileCardRender(this@VitaBridgeDataOutletsActivity, false).run() } }
        page.addDivider(body)
        page.row(body, getString(R.string.vb_outlets_delivery_log)) { VitaBridgeDataOutletsActivityAction(this, 15).invoke() }
        page.addDivider(body)
        page.row(body, getString(R.string.vb_outlets_advanced)) { VitaBridgeDataOutletsActivityAction(this, 12).invoke() }
        if (advancedWebhookExpanded) {
            page.row(body, getString(R.string.vb_outlets_all_settings)) { startActivity(Intent(this, VitaBridgeSettingsActivity::class.java)) }
        }
        val guide = card(panel)
        page.row(guide, getString(R.string.vb_webhook_ai_preview_dialog_title)) { VitaBridgeDataOutletsActivityExpandToggle(this, aiGuideExpanded, 1).invoke() }
        if (aiGuideExpanded) {
            guide.addView(SetupPreviewScrollView(this, dp(160)).apply {
                addView(page.label(getString(R.string.vb_webhook_ai_prompt), 12f, R.color.vb_ink2, false).apply { setPadding(dp(16), 0, dp(16), dp(8)) })
            })
            page.row(guide, getString(R.string.vb_webhook_ai_preview_copy)) { VitaBridgeDataOutletsActivityAction(this, 8).invoke() }
        }
    }

    private fun renderFilePanel(panel: LinearLayout, health: SinkHealth) {
        val body = card(panel)
        header(body, getString(R.string.vitabridge_saf_enabled_title), prefs.safEnabled, health, 0, false)
        page.row(body, getString(R.string.vitabridge_saf_pick_dir_title),
            if (prefs.safTreeUri.isBlank()) getString(R.string.vitabridge_saf_pick_dir_summary) else VitaBridgeUiHelpers.formatLocationSummary(this, prefs.safTreeUri)) {
            VitaBridgeDataOutletsActivityAction(this, 0).invoke()
        }
        page.addDivider(body)
        intervalRow(body, getString(R.string.vb_ui_s_ce8d402d), prefs.safIntervalMinutes, 1)
        page.addDivider(body)
        page.row(body, getString(R.string.vitabridge_saf_sync_now_title)) { lifecycleScope.launch { FileCardRender(this@VitaBridgeDataOutletsActivity, true).run() } }
        page.addDivider(body)
        page.row(body, getString(R.string.vitabridge_grant_hc_read_title)) { VitaBridgeDataOutletsActivityAction(this, 1).invoke() }
        page.addDivider(body)
        page.row(body, getString(R.string.vb_outlets_delivery_log)) { VitaBridgeDataOutletsActivityAction(this, 7).invoke() }
        page.addDivider(body)
        page.row(body, getString(R.string.vb_outlets_advanced)) { VitaBridgeDataOutletsActivityAction(this, 4).invoke() }
        if (syncAdvancedExpanded) {
            page.row(body, getString(R.string.vb_outlets_all_settings)) { startActivity(Intent(this, VitaBridgeSafExportSettingsActivity::class.java)) }
        }
    }

    /** An interval row; the choice is stored by VitaBridgeDataOutletsActivitySyncOptionSelector (kind 0 webhook, 1 file, 3 cloud). */
    private fun intervalRow(body: LinearLayout, title: String, minutes: Int, kind: Byte) {
        val options = INTERVALS.map { (label, value) -> getString(label) to value }
        page.row(body, title, VitaBridgeWebhookTimer.formatIntervalMinutes(this, minutes)) {
            showSingleChoice(title, options.map { it.first }, options.indexOfFirst { it.second == minutes }) {
                VitaBridgeDataOutletsActivitySyncOptionSelector(prefs, options, this, kind).invoke(it)
            }
        }
    }

    private fun secretText(value: String) = getString(if (value.isNotBlank()) R.string.vitabridge_secret_configured else R.string.vitabridge_secret_not_set)

    private fun minuteText(minute: Int) = "%02d:%02d".format(minute / 60, minute % 60)

    private fun pickTime(minute: Int, onPicked: (Any?, Any?) -> Any?) {
        TimePickerDialog(this, { _, hour, min -> onPicked(hour, min) }, minute / 60, minute % 60, true).show()
    }

    /** Shows the cloud backfill's progress from the last WorkInfo of its unique work. */
    fun bindBackfillProgressBox() {
        val view = backfillProgress ?: return
        val info = latestBackfillWorkInfo
        val data = if (info?.state?.isFinished == true) info.outputData else info?.progress
        view.text = if (info == null) "" else getString(R.string.vb_outlets_backfill_progress, info.state.name.lowercase(),
            data?.getInt("uploaded", 0) ?: 0, data?.getInt("total", 0) ?: 0)
    }

    fun showSecretDialog(title: String, value: String, onSave: (String) -> Unit) {
        VitaBridgeDialogs.showTextInput(this, title, VitaBridgeDialogs.InputFieldSpec(initialText = value,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) { onSave(it.trim()) }
    }

    fun showSingleChoice(title: String, labels: List<String>, index: Int, onChoice: (Int) -> Unit) {
        VitaBridgeDialogs.showSingleChoice(this, title, ArrayList(labels.map { VitaBridgeDialogs.ChoiceItem(it) }), index) { onChoice(it) }
    }

    /** Asks before a cloud history backfill over range ("90d", "1y", "all") starts. */
    fun confirmStartBackfill(retentionDays: Int, range: String) {
        VitaBridgeDialogs.showConfirm(this, getString(R.string.vb_outlets_backfill_title),
            getString(R.string.vb_outlets_backfill_confirm, retentionDays), getString(R.string.vb_outlets_backfill_start),
            onConfirm = { TwoValueAction(this, range, 4).invoke() })
    }

    /** Copies the assistant prompt with the session's key, or offers to create a key first. */
    fun copyOrCreatePromptForTemplate(session: CloudV1Session, template: AssistantPromptTemplate) {
        val token = session.mcpToken
        if (token.isNullOrBlank()) {
            VitaBridgeCloudAuthDialogs.showCreateApiKeyDialog(this, session, cloudSecrets, false, template,
                { created -> copyPlainTextSilently(this, "vitabridge-cloud-api-key", created.mcpToken) })
        } else {
            copyPlainTextSilently(this, "vitabridge-cloud-prompt", buildAssistantPrompt(this, template, session.server, token, session.retentionDays))
            Toast.makeText(this, R.string.vb_cloud_copy_connect_ok, Toast.LENGTH_SHORT).show()
        }
    }

    /** Copies the prompt that has an assistant write a webhook receiver. */
    fun copyOnboardingPrompt() {
        copyPlainTextSilently(this, "vitabridge-webhook-prompt", getString(R.string.vb_webhook_ai_prompt))
        Toast.makeText(this, R.string.vb_cloud_copy_ok, Toast.LENGTH_SHORT).show()
    }

    fun startCloudSyncNow(silentInitial: Boolean) {
        if (syncingCloud) return
        syncingCloud = true
        initialCloudSyncing = silentInitial
        renderOutletPanel()
        lifecycleScope.launch { runCloudSync(silentInitial) }
    }

    fun runWebhookTestPing(silent: Boolean) {
        if (testingWebhook) return
        testingWebhook = true
        renderOutletPanel()
        lifecycleScope.launch { runWebhookTest(silent) }
    }

    fun editCloudServerUrl(prefs: VitaBridgePrefs) {
        VitaBridgeDialogs.showTextInput(this, getString(R.string.vb_cloud_advanced_server_title), VitaBridgeDialogs.InputFieldSpec(
            hint = "https://", initialText = prefs.cloudServer, inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            validator = { VitaBridgeDataOutletsActivityValueCallback(this, 10).invoke(it) as CharSequence? },
        )) { VitaBridgeDataOutletsActivityValueSaver(prefs, this, 1).invoke(it) }
    }

    /** Fetches the server's sign-in options once per server, or again when forced. */
    fun probeCloudCapabilitiesIfNeeded(prefs: VitaBridgePrefs, force: Boolean) {
        val server = prefs.cloudServer.trim()
        if (!force && probedCloudServer == server) return
        probedCloudServer = server
        refreshCloudCapabilities(server, prefs)
    }

    /**
     * Creates an anonymous cloud account (with an invite code when the server asks for one) and
     * adopts it; VitaBridgeDataOutletsActivityCloudSetupLauncher runs one cloud set-up at a time.
     */
    fun createAnonymousCloudAccount(server: String, inviteCode: String, prefs: VitaBridgePrefs) {
        VitaBridgeDataOutletsActivityCloudSetupLauncher(this, server, prefs, 0).invoke(inviteCode)
    }

    /** Logs in with an anonymous account's id and recovery code (QuickRecoveryLogin) and adopts the session. */
    fun loginWithRecoveryPassword(server: String, accountIdRaw: String, recoveryCodeRaw: String, prefs: VitaBridgePrefs) {
        VitaBridgeDataOutletsActivityCloudSetupLauncher(this, server, prefs, 1).invoke(listOf(
            "account_id" to (extractCloudAccountId(accountIdRaw) ?: accountIdRaw),
            "recovery_code" to (extractCloudRecoveryCode(recoveryCodeRaw) ?: recoveryCodeRaw),
        ))
    }

    private fun deviceLabel() = Build.MODEL.orEmpty().ifBlank { "Android" }

    /** The anonymous account's set-up, started by VitaBridgeDataOutletsActivityCloudSetupLauncher with configuringCloud set. */
    suspend fun createAnonymousCloudSession(server: String, inviteCode: String, prefs: VitaBridgePrefs) {
        val result = withContext(Dispatchers.IO) {
            runCatching { VitaBridgeCloudClient(server).register(ZoneId.systemDefault().id, deviceLabel(), inviteCode.ifBlank { null }) }
        }
        configuringCloud = false
        result.onSuccess { session ->
            VitaBridgeDataOutletsActivitySessionAdopter(this@VitaBridgeDataOutletsActivity, session, prefs, 0).invoke()
            VitaBridgeScheduler.reschedulePeriodicSync(applicationContext)
            VitaBridgeHealthStore.notifyOutletsChanged(applicationContext)
            startCloudSyncNow(true)
        }.onFailure {
            Toast.makeText(this@VitaBridgeDataOutletsActivity, VitaBridgeCloudAuthDialogs.formatCloudError(this@VitaBridgeDataOutletsActivity, it), Toast.LENGTH_LONG).show()
        }
        if (!isFinishing && !isDestroyed) renderAll()
    }

    /** Applies webhook settings pasted from the receiver's setup text, then tests them quietly. */
    suspend fun applyWebhookQuickSetup(config: VitaBridgeWebhookQuickSetup.ParsedWebhookConfig) {
        withContext(Dispatchers.IO) {
            cloudSecrets.bearerToken = config.bearerToken
            cloudSecrets.hmacSecret = config.hmacSecret
            prefs.webhookIntervalMinutes = config.intervalMinutes
            prefs.prefs.edit().putBoolean("vitabridge_webhook_enabled", true).apply()
            updateWebhookConfigAndReschedule(prefs, config.url)
        }
        if (isFinishing || isDestroyed) return
        selectedOutlet = Outlet.WEBHOOK
        renderAll()
        runWebhookTestPing(true)
    }

    companion object {
        const val EXTRA_OUTLET = "vitabridge_outlet"
        private const val ACTION_HEALTH_UPDATED = "nodomain.freeyourgadget.gadgetbridge.vitabridge.ACTION_HEALTH_UPDATED"
        private val INTERVALS = listOf(
            R.string.vb_ui_s_cfc1d0a5 to 15, R.string.vb_ui_s_f83df1e0 to 30, R.string.vb_ui_s_c8fb1c7a to 60,
            R.string.vb_ui_s_bfdad727 to 180, R.string.vb_ui_s_43499b16 to 360, R.string.vb_ui_s_a43b0a5b to 720,
        )

        /** Opens the screen on one outlet's panel ("webhook", "file"), or on the cloud's with null. */
        fun createIntent(context: Context, outlet: String?): Intent =
            Intent(context, VitaBridgeDataOutletsActivity::class.java).putExtra(EXTRA_OUTLET, outlet)
    }
}

/** The update that webhook settings get from the outlets screen: the entered URL, read anew from its changes token. */
fun webhookConfigUpdate(prefs: VitaBridgePrefs, url: String): () -> Any? = TwoValueAction(prefs, url, 6)

/**
 * The account id in what the user entered: the first line of the text (the copied recovery details
 * hold the id on their first line and the code on the next), or null when that is not one word.
 */
fun extractCloudAccountId(raw: String): String? =
    raw.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }?.takeIf { line -> line.none { it.isWhitespace() } }

/** The recovery code in what the user entered: its last line, letters, digits and dashes only, in capitals; else null. */
fun extractCloudRecoveryCode(raw: String): String? =
    raw.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }?.takeIf { line -> line.all { it.isLetterOrDigit() || it == '-' } }?.uppercase()

/** Puts text on the clipboard without a toast; with restartSyncOnVisible a sync follows once the user is back. */
fun copyPlainTextSilently(activity: AppCompatActivity, label: String, text: String, restartSyncOnVisible: Boolean = false) {
    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
    if (restartSyncOnVisible) VitaBridgeScheduler.triggerOneTimeSync(activity.applicationContext)
}

/** The error shown under pasted webhook settings, or null when they parse. */
fun validateWebhookConfigJson(activity: VitaBridgeDataOutletsActivity, raw: String): CharSequence? =
    VitaBridgeDataOutletsActivityValueCallback(activity, 3).invoke(raw) as CharSequence?

/** Shows the parsed webhook settings for confirmation; false when the text does not parse. */
fun handleWebhookConfigJson(activity: VitaBridgeDataOutletsActivity, raw: String): Boolean =
    VitaBridgeDataOutletsActivityValueCallback(activity, 4).invoke(raw) as Boolean


fun VitaBridgeDataOutletsActivity.refreshCloudCapabilities(serverUrl: String, prefs: VitaBridgePrefs)
{
    lifecycleScope.launch {
        val caps = VitaBridgeCloudAuthDialogs.fetchCapabilitiesQuietly(serverUrl)
        if (isFinishing || isDestroyed) return@launch
        // The saved server is trimmed but serverUrl is not, so the caller must pass a trimmed URL
        // or every result is dropped.
        if (prefs.cloudServer.trim() != serverUrl)
            return@launch // user moved to another server; drop stale result
        val prevUnreachable = cloudServerUnreachable
        val prev = cloudCapabilities
        cloudServerUnreachable = caps == null
        if (caps != null)
            // A failed fetch keeps the last known capabilities and only flips the unreachable
            // flag.
            cloudCapabilities = caps
        // A failed fetch marks the server unreachable; re-render only if
        // reachability or the capabilities actually changed.
        if (prevUnreachable != cloudServerUnreachable ||
            (caps != null && (prevUnreachable || caps != prev)))
            // Example: reachable before and after with capabilities equal to prev skips the
            // render, while a success right after a failure always renders even if the
            // capabilities are unchanged.
            renderOutletPanel()
    }
}

// Applies the webhook card's inputs off the main thread, then refreshes the screen.
fun VitaBridgeDataOutletsActivity.applyWebhookConfiguration(prefs: VitaBridgePrefs, url: String) {
    lifecycleScope.launch {
        // The activity may close during the IO work, so the check after it guards the render.
        withContext(Dispatchers.IO) { updateWebhookConfigAndReschedule(prefs, url) }
        if (!isFinishing && !isDestroyed)
            renderAll()
    }
}

// Stores the webhook card's inputs, then re-aligns the periodic worker and
// notifies outlet listeners.
suspend fun VitaBridgeDataOutletsActivity.updateWebhookConfigAndReschedule(prefs: VitaBridgePrefs, url: String) {
    // The config is saved before the worker is rescheduled and outlet listeners are notified.
    VitaBridgeSyncCoordinator.updateWebhookConfiguration(webhookConfigUpdate(prefs, url))
    VitaBridgeScheduler.reschedulePeriodicSync(applicationContext)
    VitaBridgeHealthStore.notifyOutletsChanged(applicationContext)
}
