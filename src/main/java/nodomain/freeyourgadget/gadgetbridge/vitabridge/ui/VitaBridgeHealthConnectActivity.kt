/*
 * Builds and drives the Health Connect settings screen: a master switch, a permission status lamp,
 * sync actions, device and source pickers, a rebuild dialog and a live write-status line. Turning
 * the switch on either enables the mirror directly or starts a permission request, and the
 * launcher callback decides what to do with the permissions granted. Two flags,
 * permissionRequestPending and enableAfterPermission, link the request to that callback and are
 * saved in the instance state so they survive recreation. Status text comes from two places:
 * WorkManager progress for the sync worker, and a stored status string that is reformatted for
 * display.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import androidx.health.connect.client.contracts.HealthPermissionsRequestContract
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectSyncWorker
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthConnectMaintenance
import nodomain.freeyourgadget.gadgetbridge.vitabridge.healthConnectInit
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.LoggerFactory

/**
 * Holds only view references, in-flight jobs and request flags; the enabled state itself is always
 * read from shared preferences through the companion, so every refresh method shows the stored
 * value rather than a cached one.
 */
class VitaBridgeHealthConnectActivity : AppCompatActivity() {
    private lateinit var page: VitaBridgePage
    private lateinit var enabledSwitch: SwitchCompat
    private lateinit var permissionAction: View
    internal lateinit var permissionLamp: VitaBridgeStatusLampView
    internal lateinit var permissionStatus: TextView
    private lateinit var writeStatus: TextView
    private lateinit var deviceStatus: TextView
    /**
     * Set when a permission request should also turn the integration on once all required
     * permissions are granted; read and cleared exactly once in the launcher callback.
     */
    private var enableAfterPermission = false
    /**
     * True from the moment a request is launched until its result arrives. While it is set, the
     * switch and the permission capsule are disabled, and new requests are ignored.
     */
    private var permissionRequestPending = false
    /**
     * Guard that the switch callback checks, so setting isChecked from updateEnabledSwitch does
     * not re-enter enableMirror or disableIntegration.
     */
    internal var updatingSwitch = false
    /**
     * Single-flight job for runWhenIdle; also cancelled when the integration is turned off.
     */
    private var actionJob: Job? = null
    /**
     * Latest status-lamp refresh; each new refresh cancels the previous one so an older result
     * cannot overwrite a newer one.
     */
    private var refreshJob: Job? = null
    private val workManager: WorkManagerImpl by lazy {
        WorkManagerImpl.getInstance(applicationContext)
    }
    /**
     * Progress text of the running or queued sync work, or null when none is active; when set it
     * takes priority over the stored status string in refreshWriteStatus.
     */
    internal var activeWriteStatus: String? = null
    /**
     * Reformats the status line whenever any preference changes; it is registered only between
     * onStart and onStop.
     */
    private val writeStatusListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refreshWriteStatus() }


    /**
     * Offers a single-choice dialog over the rebuild scopes and queues the chosen one. Does
     * nothing except show a toast when the integration is off.
     */
    private fun chooseRebuildScope() {
        if (!isEnabledInApp) {
            toast(getString(R.string.vb_ui_s_c64f6048))
            return
        }
        // Keeps each scope paired with its label so the index the dialog returns maps straight
        // back to a scope; index 0, body weight, is preselected.
        val options = listOf(
            VitaBridgeHealthConnectMaintenance.RebuildScope.BODY_WEIGHT to getString(R.string.vb_r2_hc_rebuild_scope_body),
            VitaBridgeHealthConnectMaintenance.RebuildScope.SLEEP to getString(R.string.vb_r2_hc_rebuild_scope_sleep),
            VitaBridgeHealthConnectMaintenance.RebuildScope.ALL to getString(R.string.vb_r2_hc_rebuild_scope_all),
        )
        VitaBridgeDialogs.showSingleChoice(
            context = this,
            title = getString(R.string.vb_r2_hc_rebuild_title),
            subtitle = getString(R.string.vb_r2_hc_rebuild_scope_subtitle),
            items = ArrayList(options.map { (_, label) -> VitaBridgeDialogs.ChoiceItem(label) }),
            selectedIndex = 0,
            positiveText = getString(R.string.vb_r2_hc_rebuild_next),
            onSelect = VitaBridgeHealthConnectActivitySelectHandler(this, options),
        )
    }

    /** Queues the rebuild of [scope] once the user has confirmed it. */
    internal fun rebuildHealthConnectScope(scope: VitaBridgeHealthConnectMaintenance.RebuildScope) {
        ensureVitaBridgeDataSchedulerScheduledIfEligible(applicationContext, "health-connect-rebuild")
        // requestRebuild returns a Result; success and failure each show their own toast and
        // nothing else changes on screen.
        VitaBridgeHealthConnectMaintenance.requestRebuild(
            context = applicationContext,
            scope = scope,
        ).onSuccess {
            toast(getString(R.string.vb_r2_hc_rebuild_queued))
        }.onFailure {
            toast(getString(R.string.vb_r2_hc_rebuild_failed))
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The callback receives the granted permissions, and the order of the
     * branches matters: "all granted and enable requested" has to be checked before "all granted"
     * alone.
     */
    private val permissionLauncher =
        registerForActivityResult(HealthPermissionsRequestContract("com.google.android.apps.healthdata")) { granted ->
            permissionRequestPending = false
            // Read into a local and reset at once, so a later, unrelated result cannot enable the
            // integration.
            val shouldEnable = enableAfterPermission
            enableAfterPermission = false
            when {
                granted.containsAll(HealthConnectPermissionManager.getRequiredHealthConnectPermissions(this)) && shouldEnable -> {
                    VitaBridgeApplication.refreshManualActionScheduler(applicationContext)
                    refreshPermissionAction()
                    refreshDeviceStatus()
                    // Ingestion and calorie writes are scheduled only when at least one device is
                    // selected; with none selected there is nothing to read from.
                    if (selectedAddresses().isNotEmpty()) {
                        VitaBridgeMovementSessionIngestor.scheduleIngest(applicationContext)
                        VitaBridgeEverdayCaloriesWriter.scheduleWrite(applicationContext)
                    }
                    // Enabling here runs enableMirror, which writes the enabled flag, schedules
                    // sync and refreshes the switch.
                    enableMirror(false)
                }
                // Permissions were granted from the capsule without asking to enable, so the
                // enabled preference is left as it is.
                granted.containsAll(HealthConnectPermissionManager.getRequiredHealthConnectPermissions(this)) -> {
                    VitaBridgeApplication.refreshManualActionScheduler(applicationContext)
                    refreshPermissionAction()
                    updateEnabledSwitch()
                    toast(getString(R.string.vb_ui_s_e12764cd))
                }
                // Enable was requested but some required permission is missing; the enabled flag
                // is never written, so updateEnabledSwitch moves the switch back to off.
                shouldEnable -> {
                    VitaBridgeApplication.refreshManualActionScheduler(applicationContext)
                    refreshPermissionAction()
                    updateEnabledSwitch()
                    toast(getString(R.string.vb_ui_s_514f0a5e))
                }
                else -> {
                    refreshPermissionAction()
                    updateEnabledSwitch()
                    refreshHealthStatus()
                }
            }
        }

    /**
     * Builds the whole view tree in code and starts observing the sync worker; the status values
     * are filled in later by onResume and onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme and language are applied before super.onCreate and before any view is built, so
        // every view created below picks them up.
        VitaBridgeTheme.apply(this, true)
        AndroidUtils.setLanguage(this, GBApplication.getLanguage())
        super.onCreate(savedInstanceState)
        // Restores both request flags so a recreation while the system permission screen is open
        // keeps the switch disabled and still honours the enable intent.
        permissionRequestPending = savedInstanceState?.getBoolean(STATE_PERMISSION_REQUEST_PENDING, false) ?: false
        enableAfterPermission = savedInstanceState?.getBoolean(STATE_ENABLE_AFTER_PERMISSION, false) ?: false

        page = VitaBridgePage(this, "Health Connect", false)
        page.section(getString(R.string.vb_ui_s_18cfeb85)).also { body ->
            enabledSwitch = page.toggle(
                host = body,
                title = getString(R.string.vb_ui_s_94c6de76),
                checked = isEnabledInApp,
            ) { checked ->
                if (updatingSwitch) return@toggle
                if (checked) {
                    // With all permissions already granted the mirror is enabled right away;
                    // otherwise the request carries enableAfterPermission so the callback finishes
                    // the enabling.
                    if (hasAllPermissions()) enableMirror(false) else requestPermissions(enableAfterPermission = true)
                } else {
                    disableIntegration()
                }
            }
            page.addDivider(body)
            permissionLamp = VitaBridgeStatusLampView(this).apply {
                // Starts in a neutral "checking" state until refreshHealthStatus replaces it in
                // onResume.
                setLamp(VitaBridgeStatusLampView.Kind.IDLE, getText(R.string.vb_lamp_checking), false)
            }
            permissionAction = VitaBridgeButtons.rowCapsule(
                context = this,
                text = getString(R.string.vb_ui_s_762ec4b3),
                tone = VitaBridgeButtons.Tone.PRIMARY,
                onClick = { requestPermissions(enableAfterPermission = false) },
            )
            // The row's subtitle view is kept as permissionStatus; setSignal and
            // refreshPermissionAction write to it. checkNotNull fails fast if the row returns no
            // subtitle view.
            permissionStatus = checkNotNull(
                page.row(
                    host = body,
                    title = getString(R.string.vb_ui_s_ea880723),
                    subtitle = getString(R.string.vb_ui_s_33d3e67b),
                    trailingView = permissionAction,
                ),
            )
            val lampLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                setMargins(page.dp(16), 0, page.dp(16), page.dp(12))
            }
            permissionLamp.layoutParams = lampLp
            body.addView(permissionLamp)
            page.addDivider(body)
            page.row(
                host = body,
                title = getString(R.string.vb_ui_s_3258af9e),
                subtitle = getString(R.string.vb_ui_s_a4d48ca8),
            ) { openDataTypes() }
        }

        page.section(getString(R.string.vb_ui_s_b1b8d55b)).also { body ->
            val syncNow = VitaBridgeButtons.full(
                context = this,
                text = getString(R.string.vb_ui_s_866e1c6e),
                tone = VitaBridgeButtons.Tone.PRIMARY,
            ) { runWhenIdle { ensureVitaBridgeHealthConnectSchedulerScheduled(applicationContext) } }
            body.addView(syncNow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                setMargins(page.dp(16), page.dp(16), page.dp(16), page.dp(6))
            })
            val hint = page.label(getString(R.string.vb_ui_s_2bfa3013), 12f, R.color.vb_ink3, false)
            hint.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                setMargins(page.dp(16), 0, page.dp(16), page.dp(8))
            }
            body.addView(hint)
            // The status box shows at most two lines and ends with an ellipsis, because the
            // reformatted status can be long.
            writeStatus = page.label(getString(R.string.vb_ui_s_f2afde89), 13f, R.color.vb_ink2, false).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    setMargins(page.dp(16), 0, page.dp(16), page.dp(8))
                }
                setBackgroundResource(R.drawable.vb_bg_box_sunk_r12)
                setPadding(page.dp(14), page.dp(8), page.dp(14), page.dp(8))
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
            body.addView(writeStatus)
            // The subtitle view is kept as deviceStatus so refreshDeviceStatus can rewrite it with
            // the current selection.
            deviceStatus = checkNotNull(
                page.row(
                    host = body,
                    title = getString(R.string.vb_ui_s_b7e9787c),
                    subtitle = getString(R.string.vb_ui_s_041f7424),
                ) { openDeviceSelection() },
            )
            page.addDivider(body)
            page.row(
                host = body,
                title = getString(R.string.vb_ui_s_7a1384be),
                subtitle = getString(R.string.vb_ui_s_b088c471),
            ) { openImportSources() }
            page.addDivider(body)
            // Each toggle writes its preference straight away; the defaults here (false for sync
            // on event, true for detailed workouts) must match the defaults readers use.
            page.toggle(
                body,
                getString(R.string.vb_ui_s_cd2a1e65),
                prefs.getBoolean("health_connect_sync_on_event", false),
            ) { enabled -> prefs.edit { putBoolean("health_connect_sync_on_event", enabled) } }
            page.addDivider(body)
            page.toggle(
                body,
                getString(R.string.vb_ui_s_47969892),
                prefs.getBoolean("health_connect_detailed_workout_sync", true),
            ) { enabled ->
                prefs.edit { putBoolean("health_connect_detailed_workout_sync", enabled) }
            }
            page.addDivider(body)
            // The capsule and the row itself both open the same scope dialog, so either tap works.
            val rebuildAction = VitaBridgeButtons.rowCapsule(
                context = this,
                text = getString(R.string.vb_r2_hc_rebuild_action),
                tone = VitaBridgeButtons.Tone.DANGER_TONAL,
                onClick = { chooseRebuildScope() },
            )
            page.row(
                host = body,
                title = getString(R.string.vb_r2_hc_rebuild_title),
                subtitle = getString(R.string.vb_r2_hc_rebuild_summary),
                trailingView = rebuildAction,
            ) { chooseRebuildScope() }
        }

        page.section(getString(R.string.vb_ui_s_688fe144)).also { body ->
            val grantAction = VitaBridgeButtons.rowCapsule(
                context = this,
                text = getString(R.string.vb_ui_s_b38d8013),
                tone = VitaBridgeButtons.Tone.TONAL,
                onClick = { requestMissingWriteAccess() },
            )
            page.row(
                host = body,
                title = getString(R.string.vb_ui_s_8e33adca),
                subtitle = getString(R.string.vb_ui_s_5480e0ad),
                trailingView = grantAction,
            )
            page.addDivider(body)
            page.row(
                host = body,
                title = getString(R.string.vb_ui_s_52a69b5c),
            ) { showBoundary() }
        }

        page.pois.addView(
            page.label(getString(R.string.vb_ui_s_c81b7260), 13f, R.color.vb_ink2, false).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = page.dp(16) }
                setPadding(page.dp(16), page.dp(13), page.dp(16), page.dp(13))
                background = GradientDrawable().apply {
                    cornerRadius = page.dp(18).toFloat()
                    setColor(getColor(R.color.vb_sunk))
                }
            },
        )
        // Watches sync work by tag for the activity's lifetime. The first RUNNING or ENQUEUED
        // entry gives the active status, and any other state clears it so the stored status string
        // shows instead.
        workManager.getWorkInfosByTagLiveData("HealthConnectSyncWorker")
            .observe(this) { workInfos ->
                val activeWork = workInfos?.firstOrNull {
                    it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
                }
                activeWriteStatus = when (activeWork?.state) {
                    // A running worker shows its published progress label; a missing or blank
                    // label falls back to a generic running string.
                    WorkInfo.State.RUNNING -> activeWork.progress.getString(HealthConnectSyncWorker.PROGRESS_LABEL)
                        ?.takeIf(String::isNotBlank)
                        ?: getString(R.string.vb_ui_s_d514add3)
                    WorkInfo.State.ENQUEUED -> getString(R.string.vb_ui_s_f6f52f68)
                    else -> null
                }
                refreshWriteStatus()
            }
    }

    /**
     * Re-reads everything on each resume because permissions, device choices and the enabled flag
     * may have changed on other screens.
     */
    override fun onResume() {
        super.onResume()
        updateEnabledSwitch()
        refreshPermissionAction()
        refreshDeviceStatus()
        refreshHealthStatus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_PERMISSION_REQUEST_PENDING, permissionRequestPending)
        outState.putBoolean(STATE_ENABLE_AFTER_PERMISSION, enableAfterPermission)
    }

    /**
     * Registers the listener and refreshes at once, because changes made while the activity was
     * stopped were not observed.
     */
    override fun onStart() {
        super.onStart()
        prefs.registerOnSharedPreferenceChangeListener(writeStatusListener)
        refreshWriteStatus()
    }

    override fun onStop() {
        prefs.unregisterOnSharedPreferenceChangeListener(writeStatusListener)
        super.onStop()
    }

    /**
     * Returns the granted permission set, or null when the client cannot be created or the query
     * throws. Cancellation is rethrown so a cancelled refreshJob really stops instead of being
     * treated as a read error.
     */
    internal suspend fun readPermissions(): Set<String>? =
        try {
            healthConnectInit(this)?.permissionController?.getGrantedPermissions()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            LOG.debug("Could not read Health Connect permissions", error)
            null
        }

    /**
     * Shows one of three states: no paired devices, paired devices but none selected, or the count
     * and names of selected devices. Only selected addresses that match a paired device are
     * counted. For example, paired A, B and C with selected addresses for B and an unpaired device
     * gives a count of 1 and the name of B only. Names appear in alias order because pairedDevices
     * sorts them.
     */
    internal fun refreshDeviceStatus() {
        val selected = selectedAddresses()
        val devices = pairedDevices()
        val selectedDevices = devices.filter { it.address in selected }
        deviceStatus.text = when {
            devices.isEmpty() -> getString(
                R.string.vb_r2_hc_act_pair_device_first,
                getString(R.string.vb_ui_s_b25a3fa0),
            )
            selectedDevices.isEmpty() -> getString(R.string.vb_ui_s_28685023)
            else -> getString(
                R.string.vb_r2_hc_act_selected_devices,
                selectedDevices.size,
                selectedDevices.joinToString(getString(R.string.vb_r2_hc_list_sep)) { it.aliasOrName },
            )
        }
    }

    /**
     * Sets the permission lamp by falling through checks in a fixed order: missing permissions,
     * unreadable permissions, diagnostics failure, disabled integration, then diagnostic results.
     */
    internal fun refreshHealthStatus() {
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            // Without all permissions, a disabled integration shows idle, a pending request shows
            // an active warning, and otherwise a warning is shown.
            if (!hasAllPermissions()) {
                when {
                    !isEnabledInApp -> {
                        setSignal(VitaBridgeStatusLampView.Kind.IDLE, getString(R.string.vb_ui_s_16a5eef3), false)
                    }
                    permissionRequestPending -> {
                        setSignal(VitaBridgeStatusLampView.Kind.WARN, getString(R.string.vb_ui_s_33d3e67b), true)
                    }
                    else -> {
                        setSignal(VitaBridgeStatusLampView.Kind.WARN, getString(R.string.vb_ui_s_ab143a64), false)
                    }
                }
                return@launch
            }

            val currentPermissions = readPermissions()
            if (currentPermissions == null) {
                setSignal(VitaBridgeStatusLampView.Kind.WARN, getString(R.string.vb_ui_s_207f6a2e), false)
                return@launch
            }

            // A diagnostics failure is logged. It shows idle when the integration is off, and
            // otherwise a warning whose text depends on whether any device is selected.
            // Cancellation is rethrown as in readPermissions.
            val doctor = try {
                HealthConnectOptimizationDoctor.collect(applicationContext, currentPermissions)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                LOG.warn("Health Connect optimization doctor failed", error)
                if (!isEnabledInApp) {
                    setSignal(VitaBridgeStatusLampView.Kind.IDLE, getString(R.string.vb_ui_s_16a5eef3), false)
                    return@launch
                }
                val issue = if (selectedAddresses().isEmpty()) {
                    getString(R.string.vb_ui_s_ab143a64)
                } else {
                    getString(R.string.vb_lamp_sync_issue)
                }
                setSignal(VitaBridgeStatusLampView.Kind.WARN, issue, false)
                return@launch
            }
            // Checked again after diagnostics because the enabled flag is read live and may have
            // changed while collect was suspended.
            if (!isEnabledInApp) {
                setSignal(VitaBridgeStatusLampView.Kind.IDLE, getString(R.string.vb_ui_s_16a5eef3), false)
                return@launch
            }
            val maintenanceMessage = VitaBridgeHealthConnectMaintenance.messageFor(doctor.maintenanceStatus)?.let(::getString)
            // Priority: a maintenance message wins, then any ERROR item, then any REQUIRED item,
            // then no selected device; only when none of these apply does the lamp show synced.
            val (kind, message) = when {
                maintenanceMessage != null ->
                    VitaBridgeStatusLampView.Kind.WARN to maintenanceMessage
                doctor.items.any { it.status == HealthConnectOptimizationDoctor.Status.ERROR } ->
                    VitaBridgeStatusLampView.Kind.WARN to getString(R.string.vb_lamp_needs_attention)
                doctor.items.any { it.status == HealthConnectOptimizationDoctor.Status.REQUIRED } ->
                    VitaBridgeStatusLampView.Kind.WARN to getString(R.string.vb_lamp_needs_attention)
                selectedAddresses().isEmpty() ->
                    VitaBridgeStatusLampView.Kind.WARN to getString(R.string.vb_ui_s_ab143a64)
                else -> VitaBridgeStatusLampView.Kind.IDLE to getString(R.string.vb_lamp_synced)
            }
            setSignal(kind, message, false)
        }
    }

    /**
     * Keeps the permission capsule disabled while a request is pending. Does nothing until the
     * capsule has been assigned in onCreate.
     */
    internal fun refreshPermissionAction() {
        if (!::permissionAction.isInitialized) return
        VitaBridgeButtons.updateRowCapsule(
            pill = permissionAction,
            text = getText(R.string.vb_ui_s_762ec4b3),
            tone = VitaBridgeButtons.Tone.PRIMARY,
            enabled = !permissionRequestPending,
        )
        // Only the pending case writes the status here; the other texts come from setSignal in
        // refreshHealthStatus.
        if (permissionRequestPending) {
            permissionStatus.text = getString(R.string.vb_ui_s_33d3e67b)
        }
    }

    private fun requestMissingWriteAccess() {
        if (!permissionRequestPending) requestPermissions(enableAfterPermission = false)
    }

    /**
     * Chooses the text for the write-status box. Active worker progress comes first; otherwise the
     * stored status string is sorted into ready, error, per-type counts, or a plain
     * classification, with English or Chinese output.
     */
    internal fun refreshWriteStatus() {
        val rawStatus = prefs.getString("health_connect_sync_status", null)
        val locales = resources.configuration.locales
        // Uses the first configured locale, or the default when the list is empty; only a "zh"
        // language code selects the Chinese strings.
        val locale = if (!locales.isEmpty()) locales[0] else Locale.getDefault()
        val isZh = locale.language == "zh"
        val trimmedActive = activeWriteStatus?.trim()

        val display = when {
            !trimmedActive.isNullOrBlank() -> {
                VitaBridgeHcStatusFormatter.formatActiveProgress(trimmedActive, isZh)
            }
            else -> {
                val raw = rawStatus?.trim().orEmpty()
                when {
                    // An empty or missing status counts as ready, as do the English and Chinese
                    // ready words in any of the listed forms.
                    raw.isEmpty() || raw.equals("Ready", ignoreCase = true) || raw == "就绪" || raw == "已就绪" -> {
                        if (isZh) "已就绪" else "Ready"
                    }
                    // Any error, failure or denial keyword, in either language, replaces the text
                    // with a fixed message. Only a leading time taken from TIME_REGEX group 1 plus
                    // a space is kept.
                    raw.contains("错误") || raw.contains("失败") || raw.contains("被拒") ||
                        raw.contains("error", ignoreCase = true) || raw.contains("failed", ignoreCase = true) ||
                        raw.contains("denied", ignoreCase = true) || raw.contains("exception", ignoreCase = true) -> {
                        val time = VitaBridgeHcStatusFormatter.TIME_REGEX.find(raw)?.groupValues?.get(1)?.let { "$it " }.orEmpty()
                        if (isZh) {
                            time + "同步遇到问题，请检查权限后重试"
                        } else {
                            time + "Sync issue; check permissions and retry"
                        }
                    }
                    else -> {
                        // Takes the first parenthesised group that contains at least one key/count
                        // pair; later groups are ignored.
                        val parenContents = VitaBridgeHcStatusFormatter.PAREN_CONTENT_REGEX.findAll(raw).toList()
                        val statsContent = parenContents.firstNotNullOfOrNull { match ->
                            match.groupValues[1].takeIf {
                                VitaBridgeHcStatusFormatter.STAT_PAIR_REGEX.containsMatchIn(it)
                            }
                        }

                        if (statsContent != null) {
                            val time = VitaBridgeHcStatusFormatter.TIME_REGEX.find(raw)?.groupValues?.get(1)?.let { "$it " }.orEmpty()
                            val stats = VitaBridgeHcStatusFormatter.STAT_PAIR_REGEX.findAll(statsContent).toList()
                            val map = mutableMapOf<String, Int>()
                            
                            stats.forEach { statMatch ->
                                val key = statMatch.groupValues[1]
                                // A count that does not parse is treated as 0, and zero counts are
                                // dropped, so a group with only zero pairs falls through to the
                                // no-new-records message.
                                val count = statMatch.groupValues[2].toIntOrNull() ?: 0
                                if (count > 0) {
                                    // Label lookup goes record-type table, then upper-cased
                                    // data-type table, then the raw key. Keys sharing a label are
                                    // merged by summing their counts.
                                    val label = VitaBridgeHcStatusFormatter.RECORD_TYPE_LABELS[key]?.let { if (isZh) it.zh else it.en }
                                        ?: VitaBridgeHcStatusFormatter.DATA_TYPE_LABELS[key.uppercase()]?.let { if (isZh) it.zh else it.en }
                                        ?: key
                                    map[label] = (map[label] ?: 0) + count
                                }
                            }

                            if (map.isEmpty()) {
                                if (isZh) time + "已同步 · 暂无新增数据" else time + "Synced · No new records"
                            } else {
                                // mutableMapOf keeps insertion order, so labels appear in the
                                // order their first pair occurred. The counts only decide which
                                // labels appear.
                                val sorted = map.entries.toList()
                                if (isZh) {
                                    // At most four labels are shown; with five or more, a trailing
                                    // ellipsis marker is added. For example, labels A to E give
                                    // "A, B, C, D, …".
                                    val summary = sorted.take(4).joinToString("、") { "${it.key}" } + (if (sorted.size > 4) " 等" else "")
                                    time + "已同步 · " + summary
                                } else {
                                    val summary = sorted.take(4).joinToString(", ") { "${it.key}" } + (if (sorted.size > 4) ", …" else "")
                                    time + "Synced · " + summary
                                }
                            }
                        } else {
                            // No per-type counts: classify the raw status text
                            val time = VitaBridgeHcStatusFormatter.TIME_REGEX.find(raw)?.groupValues?.get(1)?.let { "$it " }.orEmpty()
                            // The checks run in order: no-data wording, then finished wording,
                            // then syncing wording (passed through the progress formatter); any
                            // other text is shown unchanged.
                            if (raw.contains("没有可同步的数据") || raw.contains("no data", ignoreCase = true)) {
                                if (isZh) time + "已同步 · 暂无新增数据" else time + "Synced · No new records"
                            } else if (raw.contains("完成了") || raw.contains("Finished", ignoreCase = true)) {
                                val done = if (isZh) "已同步" else "Synced"
                                time + done
                            } else if (raw.contains("正在同步") || raw.contains("Syncing", ignoreCase = true)) {
                                VitaBridgeHcStatusFormatter.formatActiveProgress(raw, isZh)
                            } else {
                                raw
                            }
                        }
                    }
                }
            }
        }
        writeStatus.text = display
    }

    /**
     * Writes the enabled flag and the source-tuning flag together in one edit, then syncs the
     * event-mirror preference and schedules sync. Every caller shown passes false.
     */
    private fun enableMirror(tuneSamsung: Boolean) {
        prefs.edit {
            putBoolean("health_connect_enabled", true)
            putBoolean(HealthConnectConfig.PREF_SAMSUNG_SOURCE_TUNING_ENABLED, tuneSamsung)
        }
        VitaBridgeApplication.refreshManualActionScheduler(applicationContext)
        ensureVitaBridgeHealthConnectSchedulerScheduled(applicationContext)
        updateEnabledSwitch()
        refreshPermissionAction()
    }

    /**
     * Turning off writes the flag first, then cancels the in-flight action and all work tagged
     * HealthConnectSyncWorker, so nothing queued keeps writing.
     */
    internal fun disableIntegration() {
        prefs.edit { putBoolean("health_connect_enabled", false) }
        actionJob?.cancel()
        workManager.cancelAllWorkByTag("HealthConnectSyncWorker")
        updateEnabledSwitch()
    }

    /**
     * Single request at a time: the pending flag is set before launching so repeated taps return
     * early, and the switch and capsule are disabled at once.
     */
    internal fun requestPermissions(enableAfterPermission: Boolean) {
        if (permissionRequestPending) return
        permissionRequestPending = true
        this.enableAfterPermission = enableAfterPermission
        updateEnabledSwitch()
        refreshPermissionAction()
        // Fails if the Health Connect client is null or if launching throws; mapCatching makes
        // either case show up as isFailure.
        val launchFailed = runCatching {
            checkNotNull(healthConnectInit(this))
        }.mapCatching {
            permissionLauncher.launch(HealthConnectPermissionManager.getRequiredHealthConnectPermissions(this))
        }.isFailure
        // On failure, all request state is rolled back so the controls work again, and a toast is
        // shown; the launcher callback will not run in this case.
        if (launchFailed) {
            permissionRequestPending = false
            this.enableAfterPermission = false
            updateEnabledSwitch()
            refreshPermissionAction()
            toast(getString(R.string.vb_ui_s_af4d7a21))
        }
    }

    /**
     * Runs the block only when the integration is enabled and no earlier action job is still
     * active; extra taps while it runs are ignored.
     */
    internal fun runWhenIdle(block: suspend () -> Unit) {
        if (!isEnabledInApp) {
            toast(getString(R.string.vb_ui_s_c64f6048))
            return
        }
        if (actionJob?.isActive == true) return
        actionJob = lifecycleScope.launch { block() }
    }

    // Health Connect's own screen shows the data types and the access this app has to each.
    private fun openDataTypes() {
        openHealthConnectSettingsOrToast()
    }

    private fun openDeviceSelection() {
        VitaBridgeHealthConnectActivityAction(this)()
    }

    // Reading other apps' data: how far back the reading goes, and pulling it now.
    private fun openImportSources() {
        VitaBridgeDialogs.showActionList(
            this,
            getString(R.string.vb_ui_s_7a1384be),
            listOf(
                VitaBridgeDialogs.ChoiceItem(getString(R.string.vb_hc_import_history)),
                VitaBridgeDialogs.ChoiceItem(getString(R.string.vb_hc_import_pull)),
            ),
        ) { index -> if (index == 0) chooseHistoryDays() else pullExternalDataWhenIdle() }
    }

    /** Stores the history length chosen from [days]; reading other apps' data goes that far back. */
    internal fun applyHistoryDays(days: IntArray, index: Int) {
        prefs.edit { putString("vitabridge_initial_lookback_days", days[index].toString()) }
    }

    /** Whether every permission the app needs is granted. */
    private fun hasAllPermissions(): Boolean =
        HealthConnectPermissionManager.getRequiredHealthConnectPermissions(this).all {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Keeps the lamp and the permission row subtitle showing the same message.
     */
    private fun setSignal(kind: VitaBridgeStatusLampView.Kind, message: CharSequence, active: Boolean) {
        permissionLamp.setLamp(kind, message, active)
        permissionStatus.text = message
    }

    /**
     * Mirrors the stored enabled flag onto the switch with the guard set, and disables the switch
     * while a permission request is pending.
     */
    internal fun updateEnabledSwitch() {
        updatingSwitch = true
        enabledSwitch.isEnabled = !permissionRequestPending
        enabledSwitch.isChecked = isEnabledInApp
        updatingSwitch = false
    }

    private fun showBoundary() {
        VitaBridgeDialogs.showFullDetail(
            activity = this,
            title = getString(R.string.vb_ui_s_52a69b5c),
            message = getString(R.string.vb_ui_s_0c9af835),
            actionLabel = getString(R.string.vb_ui_s_9c023c60),
            onActionClick = null,
        )
    }

    internal fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        internal val LOG = LoggerFactory.getLogger(VitaBridgeHealthConnectActivity::class.java)
        private const val STATE_PERMISSION_REQUEST_PENDING = "permission_request_pending"
        private const val STATE_ENABLE_AFTER_PERMISSION = "enable_after_permission"

        // Looked up on every access, so each read reflects the latest stored values.
        internal val prefs: SharedPreferences
            get() = GBApplication.getPrefs().preferences

        // A missing flag means disabled; every screen decision reads this live rather than keeping
        // a copy.
        internal val isEnabledInApp: Boolean
            get() = prefs.getBoolean("health_connect_enabled", false)

        // Sorted by alias or name; refreshDeviceStatus relies on this order for the names it
        // lists.
        internal fun pairedDevices(): List<GBDevice> =
            GBApplication.app().deviceManager.devices
                .sortedBy { it.aliasOrName }

        /**
         * Addresses chosen for Health Connect; a missing preference yields an empty set, never null.
         */
        internal fun selectedAddresses(): Set<String> =
                prefs.getStringSet(
                        "health_connect_devices_multiselect",
                        emptySet(),
                ).orEmpty()
    }
}
