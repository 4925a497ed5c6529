/*
 * Shows one of several settings pages in a single activity, chosen by the "vb_settings_group_mode"
 * intent extra, which falls back to the notifications page when absent. onCreate picks a title for
 * the mode, wraps the activity in `page`, takes its `pois` view as the content container and sets
 * up the weather helper. Each onResume calls renderMode, which empties the container and the
 * search-anchor map, then rebuilds the chosen page from the current preferences and managers. Most
 * rows write straight to the default shared preferences, and handlers whose change alters the
 * layout call renderMode again. Rows a settings search can target are kept in anchorRows so
 * onResume can scroll to them.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import nodomain.freeyourgadget.gadgetbridge.activities.externalservices.OnlineFitnessTrackersPreferencesActivity
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.card.MaterialCardView
import dagger.hilt.android.EntryPointAccessors
import java.util.Locale
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.externalevents.TimeChangeReceiver
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.AppTheme
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeEntryPoint
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepository
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepositoryImpl
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeSettingsDataSource
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ScalePowerMode
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ScalePowerPolicy
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLocationHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScalePowerManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.vitabridge.R

/**
 * Every page is rebuilt from scratch on each render, so any view captured during one render, such
 * as the banner fields or anchor rows, holds only until the next renderMode call.
 */
class VitaBridgeSettingsGroupActivity : AppCompatActivity() {
    /**
     * Maps search entries to the row views of the page currently shown. Insertion order is kept,
     * and renderMode clears the map before each rebuild so it never points at discarded views.
     * Only the notifications and advanced pages fill it, so on other pages a search entry finds no
     * row and no scroll happens.
     */
    private val anchorRows = linkedMapOf<VitaBridgeSettingsSearchIndex.Entry, View>()

    /**
     * Created once in onCreate and reused by every render. Touching it before onCreate throws
     * because it is lateinit.
     */
    private lateinit var page: VitaBridgePage
    private lateinit var weather: VitaBridgeWeatherSettings
    /**
     * Set from the intent in onCreate. A value with no branch in renderMode gets the fallback
     * title but no rows.
     */
    private var mode = DEFAULT_MODE
    /**
     * The same view as page.pois. It is cleared on each render and also serves as the view whose
     * pre-draw triggers the search scroll.
     */
    private lateinit var contentBox: LinearLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        VitaBridgeTheme.apply(this, true)
        // Runs before super.onCreate and before any getString call, so the title and every row
        // label resolve in the app's chosen language.
        AndroidUtils.setLanguage(this, GBApplication.getLanguage())
        super.onCreate(savedInstanceState)
        // A missing extra gives "notifications", the same value as DEFAULT_MODE.
        mode = intent.getStringExtra("vb_settings_group_mode") ?: DEFAULT_MODE
        // Four modes take their title from settingsTitle, the lookup the rows also use for search
        // entries, so those page titles and search labels share one source. Every other known mode
        // uses a fixed string, and unknown modes use the last string.
        page = VitaBridgePage(this, when (mode) {
            "appearance" -> getString(R.string.vb_ui_s_29b208b6)
            "language_units" -> getString(R.string.vb_ui_s_e1fbe90d)
            "notifications" -> this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.NOTIFICATIONS)
            "advanced" -> this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.ADVANCED)
            "theme" -> getString(R.string.vb_ui_s_ca708436)
            "connection" -> getString(R.string.vb_ui_s_46b95e64)
            "scale_power" -> getString(R.string.vb_ui_s_cf1bce15)
            "diagnostics" -> this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.DIAGNOSTICS)
            "third_party" -> this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.INTEGRATIONS)
            "data_backup" -> getString(R.string.vb_ui_s_9199a160)
            "developer" -> getString(R.string.vb_ui_s_e3046cc9)
            "other" -> getString(R.string.vb_ui_s_2d93308f)
            else -> getString(R.string.vb_ui_s_7debf9cb)
        }, false)
        // This cast throws if pois is not a LinearLayout. All sections are later appended to this
        // view.
        contentBox = page.pois as LinearLayout
        // The weather helper asks for the location permission through this page's launcher.
        weather = VitaBridgeWeatherSettings(this, page, lifecycleScope) {
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // Only the notifications page has the repair banner. If this coroutine runs before
        // renderNotifications has set the banner fields, the safe calls in
        // updateNotificationRepair leave it without effect, and renderNotifications calls it again
        // itself.
        if (mode == "notifications") {
            lifecycleScope.launch { updateNotificationRepair() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rendering here rather than in onCreate means changes made in screens opened from this
        // page, such as permissions or device policies, show up when the user returns.
        renderMode()
        // find receives null when no search brought the user here. The extra is removed only once
        // a matching row exists on this page, so later resumes of the same intent do not scroll
        // again.
        VitaBridgeSettingsSearchIndex.find(intent.getStringExtra("vb_settings_search_entry"))
            ?.let { entry ->
                anchorRows[entry]?.let { row ->
                    intent.removeExtra("vb_settings_search_entry")
                    // Scroll to the searched row once the rebuilt page has been laid out.
                    OneShotPreDrawListener.add(contentBox) {
                        // The rectangle is in the row's own coordinates and covers the whole row,
                        // asking its scrolling ancestors to bring all of it into view. Before
                        // layout the row has no size, which is why this waits for the pre-draw
                        // pass.
                        row.requestRectangleOnScreen(Rect(0, 0, row.width, row.height))
                    }
                }
            }
    }

    fun renderMode() {
        // Removing old views and anchors first keeps each rebuild from stacking duplicate sections
        // or leaving anchors to views that have been removed.
        contentBox.removeAllViews()
        anchorRows.clear()
        // The diagnostics and developer modes share one renderer that differs only in the legacy
        // weather row. The theme and language modes have no special-casing beyond their own
        // renderer. Unmatched modes add nothing.
        when (mode) {
            "appearance" -> renderAppearance()
            "language_units" -> renderLanguageUnits()
            "notifications" -> renderNotifications()
            "connection" -> renderConnection()
            "scale_power" -> renderScalePower()
            "diagnostics" -> renderDiagnostics(includeLegacyWeather = true)
            "data_backup" -> renderBackupData()
            "developer" -> renderDiagnostics(includeLegacyWeather = false)
            "advanced" -> renderAdvanced()
            "theme" -> renderTheme()
            "other" -> renderOther()
            "third_party" -> renderThirdParty(otherScreen = false)
        }
        // This runs after every rebuild so that it also covers the views just added.
        VitaBridgeUi.disableClippingRecursively(contentBox)
    }

    /**
     * Edits the same default preference keys as the advanced page, with the same defaults:
     * autostart on, Bluetooth autoconnect off, time sync on. The time-sync toggle goes through
     * setSyncTime so that enabling it also schedules and sends a sync.
     */
    private fun renderConnection() {
        val prefs = getPrefs()
        page.section(getString(R.string.vb_ui_s_46b95e64)).also { box ->
            page.toggle(box, getString(R.string.vb_ui_s_a0de79d8),
                prefs.getBoolean("general_autostartonboot", true), getString(R.string.vb_ui_s_a470be50),
                onChange = VitaBridgeSettingsGroupPreferenceToggle(prefs, 0))
            page.addDivider(box)
            page.toggle(box, getString(R.string.vb_ui_s_fa61b6f6), prefs.getBoolean("general_autoconnectonbluetooth", false),
                getString(R.string.vb_ui_s_bdb2a616), onChange = VitaBridgeSettingsGroupPreferenceToggle(prefs, 1))
            page.addDivider(box)
            page.toggle(box, getString(R.string.vb_ui_s_e622f84e), prefs.getBoolean("datetime_synconconnect", true),
                getString(R.string.vb_ui_s_3f4b182c)) { v -> VitaBridgeSettingsGroupSettingAction(this, 0).invoke(v) }
        }
        // The scale power row opens this activity again without a device address, so
        // renderScalePower there chooses the device by how many scales exist.
        page.section(getString(R.string.vb_ui_s_83529b5d)).also { box ->
            page.row(box, getString(R.string.vb_ui_s_cf1bce15), onClick = {
                startActivity(Intent(this, VitaBridgeSettingsGroupActivity::class.java)
                    .putExtra("vb_settings_group_mode", "scale_power"))
            })
            page.addDivider(box)
            page.row(box, getString(R.string.vb_ui_s_5ae09ffd), getString(R.string.vb_ui_s_c62521b5), onClick = { launchNotesSignalCheck(this@VitaBridgeSettingsGroupActivity) })
        }
    }

    /**
     * Chooses what to show from the address extra and the scale list. With an address that matches
     * no scale, it shows a "missing" row. With no address and several scales, it shows a picker
     * whose rows reopen this page with an address. Otherwise it edits the matched scale or the
     * only scale, or, with no scales, the policy stored under a null address. For example, two
     * paired scales and no extra give the picker, and zero scales give the generic section title.
     */
    private fun renderScalePower() {
        val address = intent.getStringExtra("vb_settings_group_device_address")
        val scales = GBApplication.app().deviceManagerInstance.devices
            .filter(VitaBridgeScalePowerManager::isScaleDevice)
        val device = if (address != null) {
            // Only the extra is trimmed, and device addresses are compared as they are stored.
            scales.firstOrNull { it.address == address.trim() }
        } else {
            // singleOrNull yields null both for zero and for two or more scales. The two-or-more
            // case is caught just below, so a null device past that point means there are no
            // scales.
            scales.singleOrNull()
        }
        if (address != null && device == null) {
            page.section(getString(R.string.vb_ui_s_cf1bce15)).also {
                page.row(it, getString(R.string.vb_device_missing), showChevron = false)
            }
            return
        }
        if (address == null && scales.size > 1) {
            page.section(getString(R.string.vb_ui_s_cf1bce15)).also { box ->
                scales.forEachIndexed { index, selectedDevice ->
                    if (index > 0) page.divider(box)
                    val policy = VitaBridgeScalePowerManager.loadPolicy(this, selectedDevice.address)
                    val awake = VitaBridgeScalePowerManager.isTemporarilyAwake(selectedDevice.address)
                    page.row(box, selectedDevice.aliasOrName, VitaBridgeScalePowerManager.formatShortStatus(policy, awake, this),
                        onClick = VitaBridgeSettingsGroupDeviceAction(this, selectedDevice, 0))
                }
            }
            return
        }
        // Every control on this page saves through renderScalePowerSave, which rebuilds the page,
        // so the radios, optional sections and status text always reflect the stored policy.
        fun save(policy: ScalePowerPolicy) = renderScalePowerSave(device, this, policy)
        // Every handler copies from this snapshot. Each save therefore starts from the policy as
        // loaded at render time, and the rebuild after a save takes a fresh snapshot.
        val policy = VitaBridgeScalePowerManager.loadPolicy(this, device?.address)
        val sleepDelay = policy.sleepDelaySeconds
        val sleepAfter = policy.sleepAfterWeigh
        val mode = policy.mode
        // False whenever there is no device, because the address chain then ends in null.
        val awakeNow = device?.address?.let(VitaBridgeScalePowerManager::isTemporarilyAwake) == true
        page.section(device?.aliasOrName ?: getString(R.string.vb_ui_s_f56b4b2d)).also { box ->
            val summary = VitaBridgeScalePowerManager.formatShortStatus(policy, awakeNow, this)
            // For example, with sleep-after-weigh on, manual wake and a 30 second delay, this
            // gives the sleep-status string formatted with the summary and 30. In always-listen
            // mode the sleep setting is ignored.
            val status = when {
                sleepAfter && mode != ScalePowerMode.ALWAYS_LISTEN -> getString(R.string.vb_r2_hc_scale_sleep_status, summary, sleepDelay)
                mode == ScalePowerMode.ALWAYS_LISTEN -> "$summary · ${getString(R.string.vb_ui_s_2fabace1)}"
                else -> "$summary · ${getString(R.string.vb_ui_s_e910e7cf)}"
            }
            // The label has four cases from mode and awake state. The row is enabled except in
            // always-listen mode while the scale is not awake. Tapping it wakes the device, which
            // does nothing when there is none, then rebuilds the page.
            page.actionRow(box, getString(R.string.vb_r2_hc_scale_current_status),
                when {
                    mode == ScalePowerMode.ALWAYS_LISTEN && awakeNow -> getString(R.string.vb_ui_s_c66442a8)
                    mode == ScalePowerMode.ALWAYS_LISTEN -> getString(R.string.vb_ui_s_2d3cf304)
                    awakeNow -> getString(R.string.vb_ui_s_352b1da2)
                    else -> getString(R.string.vb_ui_s_5998849a)
                },
                status,
                enabled = mode != ScalePowerMode.ALWAYS_LISTEN || awakeNow,
                onClick = VitaBridgeSettingsGroupScalePowerAction(device, this, policy))
        }
        page.section(getString(R.string.vb_ui_s_420db60c)).also { box ->
            val dp: (Int) -> Int = { VitaBridgeUi.dp(this, it) }
            // The three power modes are drawn as hand-built radio rows. Each option knows whether
            // it matches the current mode, and its click saves a copy of the policy with only the
            // mode changed.
            listOf(
                RadioOption(getString(R.string.vb_ui_s_e05d8289), getString(R.string.vb_ui_s_e25493db), mode == ScalePowerMode.ALWAYS_LISTEN,
                    VitaBridgeSettingsGroupScalePowerAction(this, policy, device, 1)),
                RadioOption(getString(R.string.vb_ui_s_ff2fb081), getString(R.string.vb_ui_s_ec59aa08), mode == ScalePowerMode.SCHEDULED_DAILY,
                    VitaBridgeSettingsGroupScalePowerAction(this, policy, device, 2)),
                RadioOption(getString(R.string.vb_ui_s_76ca3f60), getString(R.string.vb_ui_s_b25c3f3a), mode == ScalePowerMode.MANUAL,
                    VitaBridgeSettingsGroupScalePowerAction(this, policy, device, 3)),
            ).forEachIndexed { index, option ->
                if (index > 0) box.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(-1, dp(1)).apply {
                        marginStart = dp(48)
                        marginEnd = dp(16)
                    }
                    setBackgroundColor(getColor(R.color.vb_hair))
                })
                // The whole row is the click target. Tapping the already selected option saves the
                // same mode again and rebuilds the page.
                box.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    isClickable = true
                    isFocusable = true
                    VitaBridgeUi.applyRippleForeground(this, 0)
                    setPadding(dp(16), dp(14), dp(16), dp(14))
                    setOnClickListener { option.onClick() }
                    val radio = FrameLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(12) }
                        // A selected option gets a solid pill with a centred dot, and an
                        // unselected one gets an outlined pill with no dot.
                        setBackgroundResource(if (option.selected) R.drawable.vb_bg_pill_teal_solid else R.drawable.vb_bg_pill_sunk_outline)
                    }
                    if (option.selected) radio.addView(View(context).apply {
                        layoutParams = FrameLayout.LayoutParams(dp(8), dp(8), android.view.Gravity.CENTER)
                        setBackgroundResource(R.drawable.vb_bg_dot)
                        // mutate gives this view its own drawable state, so the tint does not
                        // spread to other views that use the same dot drawable.
                        background?.mutate()?.setTint(context.getColor(R.color.vb_on_accent))
                    })
                    addView(radio)
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        // Zero width with weight 1 lets the text column take all the width left
                        // after the radio.
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        addView(TextView(context).apply {
                            text = option.title
                            textSize = 15f
                            setTypeface(null, Typeface.BOLD)
                            setTextColor(getColor(if (option.selected) R.color.vb_teal_ink else R.color.vb_ink))
                        })
                        addView(TextView(context).apply {
                            text = option.subtitle
                            textSize = 12f
                            setTextColor(getColor(R.color.vb_ink3))
                            setPadding(0, dp(2), 0, 0)
                        })
                    })
                })
            }
        }
        // The time-window section exists only in scheduled mode, and switching modes rebuilds the
        // page, so it appears and disappears with the radio choice.
        if (mode == ScalePowerMode.SCHEDULED_DAILY) {
            page.section(getString(R.string.vb_ui_s_c5fe6dea)).also { box ->
                val morning = "${VitaBridgeScalePowerManager.formatMinute(policy.morningStartMinute)} – ${VitaBridgeScalePowerManager.formatMinute(policy.morningEndMinute)}"
                val evening = "${VitaBridgeScalePowerManager.formatMinute(policy.eveningStartMinute)} – ${VitaBridgeScalePowerManager.formatMinute(policy.eveningEndMinute)}"
                page.toggle(box, getString(R.string.vb_r2_hc_scale_morning_window), policy.morningEnabled,
                    getString(R.string.vb_ui_s_b7a97293)) { save(policy.copy(morningEnabled = it)) }
                page.addDivider(box)
                // The range row is disabled while its window is off. A picked range saves both
                // start and end together in one policy copy.
                page.choiceRow(box, getString(R.string.vb_ui_s_53b5eb5e), morning, enabled = policy.morningEnabled,
                    onClick = VitaBridgeSettingsGroupScalePowerAction(this, policy, device, 4))
                page.addDivider(box)
                page.toggle(box, getString(R.string.vb_r2_hc_scale_evening_window), policy.eveningEnabled,
                    getString(R.string.vb_ui_s_996c3293)) { save(policy.copy(eveningEnabled = it)) }
                page.addDivider(box)
                page.choiceRow(box, getString(R.string.vb_ui_s_8c50e372), evening, enabled = policy.eveningEnabled,
                    onClick = VitaBridgeSettingsGroupScalePowerAction(this, policy, device, 5))
            }
        }
        // Always-listen mode hides the sleep options entirely, which matches the status text
        // ignoring sleepAfterWeigh in that mode.
        if (mode != ScalePowerMode.ALWAYS_LISTEN) {
            page.section(getString(R.string.vb_ui_s_76edd0a4)).also { box ->
                page.toggle(box, getString(R.string.vb_ui_s_683317c6), policy.sleepAfterWeigh, getString(R.string.vb_ui_s_eb88019a)) { save(policy.copy(sleepAfterWeigh = it)) }
                // This uses the snapshot, so the delay row shows or hides only after the toggle's
                // save has rebuilt the page.
                if (sleepAfter) {
                    page.addDivider(box)
                    val seconds = listOf(10, 15, 30, 60)
                    // A stored delay outside the list, such as 45, gives indexOf -1, which is
                    // coerced to 0. The 10 second segment then shows as selected without anything
                    // being saved.
                    page.segmentedRow(box, getString(R.string.vb_r2_hc_scale_sleep_delay_title), seconds.map { getString(R.string.vb_r2_hc_seconds_short, it) },
                        seconds.indexOf(sleepDelay).coerceAtLeast(0), getString(R.string.vb_r2_hc_scale_sleep_delay_subtitle), true) {
                        // The segment index maps back to seconds, so index 2 stores 30.
                        save(policy.copy(sleepDelaySeconds = seconds[it]))
                    }
                }
            }
        }
        // Calibration is offered only for a concrete device whose coordinator supports standard
        // impedance calibration, never for the null-address policy.
        if (device != null && device.deviceType.deviceCoordinator.supportsStandardImpedanceCalibration(device)) {
            page.section(getString(R.string.vb_body_cal_title)).also { box ->
                val calibration = VitaBridgeUiHelpers.load(this)
                // The status text is empty while calibration is off, leaving only the title and
                // the profile subtitle.
                page.choiceRow(box, getString(R.string.vb_body_cal_title),
                    if (calibration.enabled) getString(R.string.vb_body_cal_status_active) else "",
                    VitaBridgeBodyCalibrationDialog.subtitleForProfile(this),
                ) { VitaBridgeBodyCalibrationDialog.showProfileDialog(this) }
            }
        }
        // The hardware settings link appears only for a real device that has device-specific
        // settings, and it passes the address on to DeviceSettingsActivity.
        if (device != null && hasDeviceSpecificSettings(device)) {
            page.section(getString(R.string.vb_ui_s_0f1b84d1)).also { box ->
                page.row(box, getString(R.string.vb_devices_hardware_settings), getString(R.string.vb_ui_s_962b2191),
                    onClick = VitaBridgeSettingsGroupDeviceAction(this, device, 1))
            }
        }
    }

    /**
     * Asks for a start time, then for an end time, each seeded from minutes of the day. For
     * example, 450 opens at 7 and 30, and a pick of 6:45 gives 6 * 60 + 45 = 405. The end dialog
     * is created only inside the start dialog's callback, and onPicked runs only from the end
     * dialog's callback, so nothing is reported until both are answered.
     */
    fun pickTimeWindow(
        initialStart: Int,
        initialEnd: Int,
        onPicked: (Int, Int) -> Unit,
    ) {
        VitaBridgeDialogs.createTimePickerDialog(
            this,
            getString(R.string.vb_ui_s_668822a2),
            initialStart / 60,
            initialStart % 60,
            true,
            getText(android.R.string.ok),
            getText(android.R.string.cancel),
        ) { startH, startM ->
            val startMinute = startH * 60 + startM
            VitaBridgeDialogs.createTimePickerDialog(
                this@VitaBridgeSettingsGroupActivity,
                getString(R.string.vb_ui_s_6438a97e),
                initialEnd / 60,
                initialEnd % 60,
                true,
                getText(android.R.string.ok),
                getText(android.R.string.cancel),
            ) { endH, endM ->
                onPicked(startMinute, endH * 60 + endM)
            }.show()
        }.show()
    }

    /**
     * The diagnostics and developer pages share these rows, and only the diagnostics page adds the
     * legacy weather row.
     */
    private fun renderDiagnostics(includeLegacyWeather: Boolean) {
        page.section(getString(R.string.vb_ui_s_85888b3b)).also { box ->
            page.row(box, getString(R.string.vb_ui_s_b7e23ca4), getString(R.string.vb_ui_s_dc1e7013)) { launchReceiveLog(this) }
            page.addDivider(box)
            page.row(box, getString(R.string.vb_ui_s_40d4a5f9), getString(R.string.vb_ui_s_62bbbfac)) { launchNotificationTest(this) }
            page.addDivider(box)
            page.row(box, getString(R.string.vb_ui_s_e719cfb1), getString(R.string.vb_ui_s_5d91a360)) { launchCrashLog(this) }
            if (includeLegacyWeather) {
                page.addDivider(box)
                page.row(
                    box,
                    getString(R.string.vb_settings_legacy_weather),
                    getString(R.string.vb_settings_legacy_weather_hint),
                ) { locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) }
            }
            page.addDivider(box)
            page.row(box, getString(R.string.vb_ui_s_e2174995), getString(R.string.vb_ui_s_d5553ea4)) { launchExportLog(this) }
        }
    }

    /**
     * Declared as a property so that it registers while the activity is being constructed.
     * Activity result launchers must be registered before the activity is started. A pending
     * weather location request finishes with the outcome; otherwise a grant opens the legacy
     * weather settings, and a denial does nothing.
     */
    val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val request = weather.pendingLocation
        if (request != null) {
            if (VitaBridgeLocationHelper.hasLocationPermission(this)) {
                VitaBridgeLocationHelper.requestFreshLocation(applicationContext) { error -> weather.finishLocation(request, error) }
            } else {
                weather.finishLocation(request, getString(R.string.vb_ui_s_4c9ddd58))
            }
        } else if (result.values.any { it }) {
            launchLegacyWeather(this)
        }
    }

    /**
     * Both rows only launch other flows, and nothing here is read back into this page.
     */
    private fun renderBackupData() {
        page.section(getString(R.string.vb_ui_s_fdab5c08)).also { box ->
            page.row(box, getString(R.string.vb_ui_s_0f08e2a7), getString(R.string.vb_ui_s_8c5d6617)) { launchPairedDevices(this) }
            page.addDivider(box)
            page.row(box, getString(R.string.vb_ui_s_5ad2c9cb), getString(R.string.vb_ui_s_9b7b73e0)) { launchBackupExport(this) }
        }
    }

    /**
     * The language choice, the unit rows and the weather section share this page. The weather
     * helper renders into its own new section and rebuilds through the callback set up in
     * onCreate.
     */
    private fun renderLanguageUnits() {
        page.section(getString(R.string.vb_ui_s_cd99b225)).also { box ->
            val title = getString(R.string.vb_ui_s_00550213)
            page.choiceRow(box, title,
                VitaBridgeDialogs.selectedLabel(this)) {
                VitaBridgeDialogs.showPicker(this, title)
            }
        }
        page.section(getString(R.string.vb_ui_s_b310a970)).also { box ->
            addUnit(box, getString(R.string.vb_ui_s_c56afacf), "unit_distance", "metric",
                R.array.pref_entries_unit_system, R.array.pref_values_unit_system, null)
            page.divider(box)
            // Weight is the only unit with a filter, and it offers just kilogram and pound even if
            // the value array holds more.
            addUnit(box, getString(R.string.vb_ui_s_38161bc2), "unit_weight", "kilogram",
                R.array.weight_scale_units, R.array.weight_scale_values,
                setOf("kilogram", "pound"))
            page.addDivider(box)
            addUnit(box, getString(R.string.vb_ui_s_1afffb44), "unit_temperature", "celsius",
                R.array.temperature_scales, R.array.temperature_scales_values, null)
        }
        // The weather section's title comes from the search index's WEATHER area lookup.
        weather.render(page.section(this.settingsTitle(VitaBridgeSettingsSearchIndex.Area.WEATHER)))
    }

    /**
     * Pairs stored values with display labels by position, with zip cutting the pairs to the
     * shorter array. A stored value that has no label falls back to the default, and the default
     * itself must appear in the values or getValue throws. A choice updates the preference and the
     * shown label in place without rebuilding the page.
     */
    private fun addUnit(
        layout: LinearLayout,
        name: String,
        key: String,
        default: String,
        entriesRes: Int,
        valuesRes: Int,
        allowedValues: Set<String>?,
    ) {
        val store = { value: String -> getPrefs().edit().putString(key, value).apply() }
        val values = resources.getStringArray(valuesRes)
        val entries = resources.getStringArray(entriesRes)
        val labels = values.zip(entries).toMap()
        // A stored value outside allowedValues can still be shown as current but is not offered
        // among the options.
        val options = labels.filterKeys { allowedValues == null || it in allowedValues }.toList()
        // Kept in a var captured by the click handler, so reopening the dialog preselects the
        // latest choice rather than the value read at render time.
        var selected = getPrefs().getString(key, default)?.takeIf(labels::containsKey) ?: default
        // Declared before the assignment because the click handler refers to it. The handler runs
        // only after choiceRow has returned and the assignment is done.
        var valueView: TextView? = null
        valueView = page.choiceRow(layout, name, labels.getValue(selected)) {
            page.showChoice(name, options, selected) { value ->
                selected = value
                store(value)
                valueView?.text = labels.getValue(value)
            }
        }
    }

    /**
     * A banner with no title comes first, and its card is tinted amber and kept in
     * notificationRepair so the repair state can show or hide it. The repair button rebinds the
     * listener and then refreshes the banner at once.
     */
    private fun renderNotifications() = Unit.also {
        page.section().also { banner ->
            (banner.parent as MaterialCardView).apply {
                setCardBackgroundColor((page.ways as Context).getColor(R.color.vb_amber_wash))
                notificationRepair = this
            }
            // The TextView returned by actionRow starts empty, and updateNotificationRepair fills
            // it immediately below.
            notificationRepairSummary = page.actionRow(
                banner,
                getString(R.string.vb_settings_fix_listener),
                getString(R.string.vb_settings_repair),
                "",
            ) {
                VitaBridgeNotificationWatchdog.requestRebindIfNeeded(this, "settings", force = true)
                updateNotificationRepair()
            }
            updateNotificationRepair()
        }
        page.section(getString(R.string.vb_settings_notification_apps)).also { box ->
            page.row(
                box, this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.FORWARDED_APPS),
                getString(R.string.vb_settings_notification_apps_hint),
            ) { openNotificationApps(this) }
        }
        // The stored flag means "only when screen is on", while the toggle shows the opposite.
        // Switching the toggle on stores false, and switching it off stores true.
        val screenOnOnly = getPrefs().getBoolean("notifications_generic_whenscreenon", false)
        // Any stored mode other than "never" shows as on. Toggling writes only "always" or
        // "never", so any other stored mode is replaced the first time the toggle is used.
        val callsOn = getPrefs().getString("notification_mode_calls", "always") != "never"
        val voipOn = getPrefs().getBoolean("notification_support_voip_calls", false)
        page.section(getString(R.string.vb_settings_notification_controls)).also { box ->
            anchorRows[VitaBridgeSettingsSearchIndex.Entry.SCREEN_ON] = page.toggle(
                box, this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.SCREEN_ON), !screenOnOnly,
                getString(R.string.vb_settings_notification_screen_hint),
                onChange = { show -> VitaBridgeSettingsGroupSettingAction(this, 4).invoke(show) }).parent as View
            page.addDivider(box)
            anchorRows[VitaBridgeSettingsSearchIndex.Entry.CALLS] = page.toggle(
                box, this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.CALLS), callsOn,
                getString(R.string.vb_settings_notification_calls_hint),
                onChange = { show -> VitaBridgeSettingsGroupSettingAction(this, 5).invoke(show) }).parent as View
            page.addDivider(box)
            anchorRows[VitaBridgeSettingsSearchIndex.Entry.VOIP] = page.toggle(
                box, this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.VOIP), voipOn,
                getString(R.string.vb_settings_notification_voip_hint),
                onChange = { on -> VitaBridgeSettingsGroupSettingAction(this, 6).invoke(on) }).parent as View
            page.addDivider(box)
            val ways = page.ways as Context
            val prefs = getPrefs()
            val context = box.context
            // The panel holds the start and end time pickers. It starts hidden unless scheduled
            // hours are on, and the toggle below shows or hides it without rebuilding the page.
            val panel = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            panel.setPadding(VitaBridgeUi.dp(ways, 16), 0, VitaBridgeUi.dp(ways, 16), VitaBridgeUi.dp(ways, 12))
            panel.visibility = if (prefs.getBoolean("notification_times_enabled", false)) View.VISIBLE else View.GONE
            val scheduleToggle = page.toggle(
                box, context.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.PUSH_HOURS),
                panel.visibility == View.VISIBLE,
            ) { show ->
                panel.visibility = if (show) View.VISIBLE else View.GONE
                prefs.edit().putBoolean("notification_times_enabled", show).apply()
            }
            addTime(page, panel, prefs, context,
                "notification_times_start", R.string.vb_ui_s_e8868af6, R.string.vb_ui_s_668822a2, 8, 8)
            addTime(page, panel, prefs, context,
                "notification_times_end", R.string.vb_ui_s_a0bb9f49, R.string.vb_ui_s_6438a97e, 22, 0)
            // Added after the toggle row so the time panel sits directly beneath it.
            box.addView(panel)
            anchorRows[VitaBridgeSettingsSearchIndex.Entry.PUSH_HOURS] = scheduleToggle.parent as View
        }
        page.section(getString(R.string.vb_settings_notification_more)).also { box ->
            page.row(
                box, this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.NOTIFICATION_RULES),
                getString(R.string.vb_settings_notification_rules_hint),
            )
        }
    }

    /**
     * Set only by renderNotifications and replaced on each rebuild of that page. On every other
     * page they stay null, so updateNotificationRepair changes nothing there.
     */
    private var notificationRepair: MaterialCardView? = null
    /** Adds a time button for the preference [key] to [row]; tapping it picks a new time. */
    private fun addTime(
        holder: VitaBridgePage,
        row: LinearLayout,
        preferences: SharedPreferences,
        context: Context,
        key: String,
        labelRes: Int,
        titleRes: Int,
        defaultHour: Int,
        marginEndDp: Int,
    ) {
        // Locale.ROOT keeps ASCII digits whatever the device locale. A defaultHour of 7 gives 07:00,
        // which is used while the preference is absent.
        val fallback = String.format(Locale.ROOT, "%02d:00", defaultHour)
        var button: AppCompatButton? = null
        // This read only sets the initial label. The click handler reads the preference again, so the
        // picker opens at the latest saved time.
        val stored = preferences.getString(key, fallback) ?: fallback
        val label = context.getString(R.string.vb_settings_time_value, context.getString(labelRes), stored)
        // Parsing 21:30 gives hour 21 and minute 30. A value without a colon uses the whole string as
        // the hour and 0 as the minute, and an unparsable hour falls back to defaultHour.
        val onClick: () -> Unit = {
            val current = preferences.getString(key, fallback) ?: fallback
            val hour = current.substringBefore(':').toIntOrNull() ?: defaultHour
            val minute = current.substringAfter(':', "0").toIntOrNull() ?: 0
            TimePickerDialog(context, { _, pickedHour, pickedMinute ->
                val value = String.format(Locale.ROOT, "%02d:%02d", pickedHour, pickedMinute)
                // apply() writes asynchronously, so the label is rebuilt from the picked value rather
                // than by reading the preference again.
                preferences.edit().putString(key, value).apply()
                button?.text = context.getString(R.string.vb_settings_time_value, context.getString(labelRes), value)
            }, hour, minute, true).apply { setTitle(titleRes) }.show()
        }
        // The lambda refers to button before the button exists, so button is assigned right after
        // creation. full clamps the requested height of 48 to 40.
        val created = VitaBridgeButtons.full(holder.ways as Context, label, VitaBridgeButtons.Tone.SECONDARY, 48, onClick = onClick)
        button = created
        // Zero width with weight 1 makes the buttons in a row share its width equally.
        val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        params.marginEnd = VitaBridgeUi.dp(holder.ways as Context, marginEndDp)
        row.addView(created, params)
    }

    private var notificationRepairSummary: TextView? = null

    /**
     * The banner hides only when the listener permission is granted and the listener is connected.
     * Otherwise the summary asks the user to grant the permission if it is missing, or to rebind
     * if it is granted.
     */
    private fun updateNotificationRepair() {
        val permitted = VitaBridgeNotificationWatchdog.hasNotificationListenerPermission(this)
        notificationRepair?.visibility =
            if (permitted && VitaBridgeNotificationWatchdog.isListenerConnected()) View.GONE else View.VISIBLE
        notificationRepairSummary?.setText(
            if (permitted) R.string.vb_settings_rebind_listener else R.string.vb_settings_grant_listener,
        )
    }

    /**
     * The home layout row shows a label built from the stored preset and its ordered ids. Export
     * and import pass their row title on to the flow they open.
     */
    private fun renderAppearance() {
        page.section(getString(R.string.vb_ui_s_a1d84edf)).also { box ->
            val (currentPreset, orderedIds) = VitaBridgePrefs(this).readTodayLayout()
            page.choiceRow(box, getString(R.string.vb_r2_hc_settings_home_layout),
                VitaBridgeTodayManagerSheet.selectionLabel(currentPreset, orderedIds, this)) {
                VitaBridgeTodayManagerSheet.show(this)
            }
            page.addDivider(box)
            page.row(box, getString(R.string.vb_ui_s_7f3d667a), getString(R.string.vb_ui_s_f77f5850)) {
                openVitaExport(this, getString(R.string.vb_ui_s_7f3d667a))
            }
            page.addDivider(box)
            page.row(box, getString(R.string.vb_ui_s_2e8f1ac5), getString(R.string.vb_ui_s_8572b96f)) {
                openVitaImport(this, getString(R.string.vb_ui_s_2e8f1ac5))
            }
        }
    }

    /**
     * The dynamic theme is shown as the System segment. Tapping the segment that is already
     * current does nothing, so picking System under dynamic theming keeps the dynamic theme. The
     * casts assume the repository is ThemeRepositoryImpl.
     */
    private fun renderTheme() {
        val repository = repository()
        val impl = repository as ThemeRepositoryImpl
        val theme = impl.dataSource.theme
        val isMaterialYouActive = impl.dataSource.theme == AppTheme.DYNAMIC
        val isWater = page.isWater
        page.section(getString(R.string.vb_ui_s_b8325f05)).also { box ->
            val current = if (isMaterialYouActive) AppTheme.SYSTEM else theme
            val themes = listOf(AppTheme.SYSTEM, AppTheme.LIGHT, AppTheme.DARK)
            page.segmentedRow(
                box,
                getString(R.string.vb_r2_hc_pref_theme_mode),
                listOf(
                    getString(R.string.vb_ui_s_f4bbd91f),
                    getString(R.string.vb_ui_s_80ec9e2b),
                    getString(R.string.vb_ui_s_30b2c979),
                ),
                themes.indexOf(current).coerceAtLeast(0),
                null,
                false,
            ) {
                // A new theme is written only when it differs, so tapping the highlighted segment
                // makes no write.
                if (themes[it] != current) repository.setTheme(themes[it])
            }
            page.addDivider(box)
            val source = ThemeSettingsDataSource(getPrefs())
            // True black only applies while a dark appearance can be active.
            val darkCapable = isMaterialYouActive || current != AppTheme.LIGHT
            page.toggle(
                box,
                getString(R.string.vb_ui_s_33ff1d3a),
                source.prefs.getBoolean("pref_key_theme_amoled_black", false),
                getString(if (darkCapable) R.string.vb_ui_s_e924e312 else R.string.vb_ui_s_7b681e76),
                pinned = darkCapable,
                onChange = { VitaBridgeSettingsGroupSettingAction(this, 3).invoke(it) })
        }
        page.section(getString(R.string.vb_ui_s_735a46c3)).also { box ->
            page.toggle(box, getString(R.string.vb_ui_s_dac7ef91),
                impl.readThemeSettings().contrastingSurfaces ?: isWater,
                getString(R.string.vb_ui_s_54df3576)) { enabled ->
                repository.updateContrastingSurfaces(enabled)
            }
            page.addDivider(box)
            // Writes the preference and applies FLAG_SECURE to this window at once.
            page.toggle(box, getString(R.string.vb_ui_s_94f1af04),
                getPrefs().getBoolean("block_screenshots", false),
                getString(R.string.vb_ui_s_bf33bd3f)) { enabled ->
                VitaBridgeSettingsGroupSettingAction(this, 8).invoke(enabled)
            }
        }
    }

    /**
     * These toggles edit the same keys as the connection and theme pages, and each row is
     * registered as a search anchor. The AMOLED hint here depends on page.isWater rather than on
     * the theme mode as it does on the theme page.
     */
    private fun renderAdvanced() {
        page.section(getString(R.string.vb_settings_advanced_basics)).also { box ->
            val repository = repository()
            val source = ThemeSettingsDataSource(getPrefs())
            anchorRows[VitaBridgeSettingsSearchIndex.Entry.BOOT] = page.toggle(
                box, this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.BOOT),
                getPrefs().getBoolean("general_autostartonboot", true),
                getString(R.string.vb_ui_s_a470be50),
                onChange = { VitaBridgeSettingsGroupSettingAction(this, 1).invoke(it) }).parent as View
            page.addDivider(box)
            anchorRows[VitaBridgeSettingsSearchIndex.Entry.SYNC_TIME] = page.toggle(
                box, this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.SYNC_TIME),
                getPrefs().getBoolean("datetime_synconconnect", true),
                getString(R.string.vb_ui_s_3f4b182c),
                onChange = { VitaBridgeSettingsGroupSettingAction(this, 2).invoke(it) }).parent as View
            page.addDivider(box)
            val isWater = page.isWater
            anchorRows[VitaBridgeSettingsSearchIndex.Entry.AMOLED] = page.toggle(box, this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.AMOLED),
                source.prefs.getBoolean("pref_key_theme_amoled_black", false),
                getString(if (isWater) R.string.vb_ui_s_e924e312 else R.string.vb_ui_s_7b681e76),
                pinned = isWater,
                onChange = { VitaBridgeSettingsGroupSettingAction(this, 7).invoke(it) }).parent as View
            page.addDivider(box)
            val impl = repository as ThemeRepositoryImpl
            anchorRows[VitaBridgeSettingsSearchIndex.Entry.CONTRAST] = page.toggle(box, this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.CONTRAST),
                impl.readThemeSettings().contrastingSurfaces ?: isWater,
                getString(R.string.vb_ui_s_54df3576),
            ) { impl.updateContrastingSurfaces(it) }.parent as View
        }
        // This section has no title. Each row opens another search entry through openSearchEntry
        // instead of adding controls here.
        page.section(null, 16).also { box ->
            listOf(
                VitaBridgeSettingsSearchIndex.Entry.TILES,
                VitaBridgeSettingsSearchIndex.Entry.NOTIFICATION_RULES,
                VitaBridgeSettingsSearchIndex.Entry.AUTOMATIONS,
                VitaBridgeSettingsSearchIndex.Entry.INTEGRATIONS,
                VitaBridgeSettingsSearchIndex.Entry.DIAGNOSTICS,
            ).forEachIndexed { index, entry ->
                if (index > 0) page.divider(box)
                page.row(box, this.settingsTitle(entry)) {
                    openSearchEntry(this, entry)
                }
            }
        }
    }

    /**
     * Starts with the third-party sections in their other-screen form, then adds links to
     * onboarding, about and changelog.
     */
    private fun renderOther() {
        renderThirdParty(otherScreen = true)
        page.section(getString(R.string.vb_ui_s_3595f6a7)).also { box ->
            page.row(
                box,
                getString(R.string.vb_ui_s_45a0172d),
                getString(R.string.vb_ui_s_577d6ee0),
            ) { startActivity(Intent(this, VitaBridgeAboutActivity::class.java)) }
        }
    }

    /**
     * The two callers differ only in the second section. The other screen shows the OpenTracks
     * toggle row and the tiles row, and the third-party screen shows navigation apps and an
     * OpenTracks launcher. Sleep as Android appears in both.
     */
    private fun renderThirdParty(otherScreen: Boolean) {
        page.section(getString(R.string.vb_ui_s_8bd5dfbc)).also { box ->
            page.row(box, getString(R.string.vb_ui_s_c63ea434), getString(R.string.vb_ui_s_03961319)) {
                launchExportList(this)
            }
            page.addDivider(box)
            page.row(box, getString(R.string.vb_ui_s_f1b3535d), getString(R.string.vb_ui_s_369f5860)) {
                launchImportList(this)
            }
            page.addDivider(box)
            page.row(box, getString(R.string.vb_ui_s_7e66723e), getString(R.string.vb_ui_s_6ccb02fa)) {
                showAutomationDocs(this)
            }
            page.addDivider(box)
            page.row(box, getString(R.string.pref_title_online_fitness_trackers), getString(R.string.pref_summary_online_fitness_trackers)) {
                startActivity(Intent(this, OnlineFitnessTrackersPreferencesActivity::class.java))
            }
        }
        page.section(getString(R.string.vb_ui_s_0ed5b14d)).also { box ->
            if (otherScreen) {
                page.row(box, getString(R.string.vb_ui_s_76aaed91), getString(R.string.vb_ui_s_2e6ebb58)) {
                    launchOpenTracksToggle(this)
                }
            } else {
                page.row(box, getString(R.string.pref_title_nagivation_apps)) { launchPhoneHandoff(this) }
                page.addDivider(box)
                page.row(box, "OpenTracks") { launchOpenTracks(this) }
            }
            page.divider(box)
            page.row(
                box,
                "Sleep as Android",
                getString(R.string.vb_ui_s_f7a5881b),
            ) { launchSleepAsAndroid(this) }
            if (otherScreen) {
                page.addDivider(box)
                page.row(box,
                    this.settingsTitle(VitaBridgeSettingsSearchIndex.Entry.TILES)) { launchInfoCardTile(this) }
            }
        }
    }

    /**
     * Disabling only stores the flag. Enabling also schedules the next DST or periodic sync and
     * sends the current time to the connected devices right away.
     */
    fun setSyncTime(enabled: Boolean) {
        getPrefs().edit().putBoolean("datetime_synconconnect", enabled).apply()
        if (enabled) {
            TimeChangeReceiver.scheduleNextDstChangeOrPeriodicSync(this)
            GBApplication.deviceService().onSetTime()
        }
    }

    /**
     * Opens the default preference file on every call. Writes from one row are therefore visible
     * to any later read on this page.
     */
    private fun getPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

    /** The default preferences, for the page's actions. */
    val prefs: SharedPreferences
        @JvmName("sharedPrefs") get() = getPrefs()
    /**
     * The theme repository is obtained through the application-level entry point on each call
     * rather than cached.
     */
    private fun repository(): ThemeRepository =
        EntryPointAccessors.fromApplication(applicationContext, ThemeEntryPoint::class.java).themeRepository()

    /**
     * Holds one hand-drawn radio row. selected decides the pill and text colour, and onClick saves
     * the matching mode.
     */
    private class RadioOption(
        val title: String,
        val subtitle: String,
        val selected: Boolean,
        val onClick: () -> Unit,
    )

    companion object {
        // The value used when the mode extra is absent, which matches the title and render branch
        // for notifications.
        private const val DEFAULT_MODE = "notifications"

        /** Saves [policy] for [device] (the policy of no device when null) and rebuilds the page. */
        fun renderScalePowerSave(device: GBDevice?, activity: VitaBridgeSettingsGroupActivity, policy: ScalePowerPolicy) {
            if (device == null) {
                VitaBridgeScalePowerManager.savePolicy(activity, null, policy)
            } else {
                VitaBridgeScalePowerManager.updateDevicePolicy(activity, device, policy)
            }
            activity.renderMode()
        }
    }
}

/** Whether [device]'s coordinator offers device-specific settings screens. */
private fun hasDeviceSpecificSettings(device: GBDevice): Boolean =
    device.deviceCoordinator.getDeviceSpecificSettings(device).rootScreens.isNotEmpty()
