/*
 * The Devices tab: the data's way from the devices through Health Connect to the outlets (a tap
 * starts the outlets' sync), then one card listing the user's devices, each row with its state,
 * battery, a scale's last weigh-in and power mode, and a quick connect or sync capsule; a tap on a
 * row opens the device's control sheet (connect or disconnect, sync, wake and power mode of a scale, find, settings,
 * rename, details, system bond, remove pairing, hide, delete); hidden devices fold into a section.
 * Adding a device opens discovery. The tab redraws on every device change, device-list change and
 * new-data broadcast.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.permissions.DevicePermissionsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.soundpeats.SoundpeatsEqEditorActivity
import nodomain.freeyourgadget.gadgetbridge.activities.gallery.GalleryActivity
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GallerySourceRegistry
import nodomain.freeyourgadget.gadgetbridge.activities.vendorimport.VendorDataImportActivity
import nodomain.freeyourgadget.gadgetbridge.databinding.FragmentVbDevicesBinding
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractDeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceManager
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.nxwear.NxWearB8Coordinator
import nodomain.freeyourgadget.gadgetbridge.devices.nxwear.NxWearB8MeasurementDialog
import nodomain.freeyourgadget.gadgetbridge.devices.soundpeats.SoundpeatsCoordinator
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ScalePowerMode
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScalePowerManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces
import nodomain.freeyourgadget.vitabridge.R

/**
 * The view binding is the only link to the layout; every render path reads it first and returns
 * early when it is null, so broadcasts or coroutines that arrive after the view is gone draw
 * nothing.
 */
class VitaBridgeDevicesFragment : Fragment(), VitaBridgeScrollableTab {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the fragment
     * has a view.
     */
    private var binding: FragmentVbDevicesBinding? = null

    /** The open control sheet and the call that redraws it, cleared when it closes. */
    var activeDeviceSheet: BottomSheetDialog? = null
    /**
     * Holds the open sheet's redraw closure. The receiver, the wake countdown, the rename, and the
     * power picker all call it with a safe call, so nothing happens when no sheet is open.
     */
    var refreshDeviceSheet: (() -> Unit)? = null
    /**
     * Read by renderMyDevicesCard. When it is false, hidden devices contribute only the summary
     * label, and none of their rows.
     */
    var hiddenSectionExpanded = false

    /** The running countdown of each woken scale, by address. */
    val wakeCountdownJobs = mutableMapOf<String, Job>()

    /**
     * Registered in onStart for three actions. Each broadcast redraws the tab first and then any
     * open sheet, so both show the same device state.
     */
    private val changes = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            renderAll()
            refreshDeviceSheet?.invoke()
        }
    }

    /**
     * The view is inflated with attachToRoot false, because the fragment host attaches the
     * returned view. Each listener gets `this` and an index that picks its target.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentVbDevicesBinding.inflate(inflater, container, false)
        binding = b
        // The binding keeps no fields for these two (add a device, the supported list)
        b.rootView.findViewById<View>(R.id.vb_action_test_results_refresh).setOnClickListener {
            // requireContext runs inside the lambda, so it is evaluated at click time, while the
            // fragment is attached.
            VitaBridgeDevicesNavigationCallback(this, requireContext(), 0).invoke()
        }
        b.rootView.findViewById<View>(R.id.vb_devices_nearby_toggle).setOnClickListener {
            VitaBridgeDevicesNavigationCallback(this, requireContext(), 1).invoke()
        }
        b.vbStageOutletSub.setOnClickListener(VitaBridgeDevicesSyncClickListener(this, requireContext(), 0))
        // The outlets card's sections and the Health Connect stage lead to their screens.
        b.vbOutletWebhookSection.setOnClickListener(VitaBridgeDevicesNavigationClickListener(this, 0))
        b.vbOutletsHeader.setOnClickListener(VitaBridgeDevicesNavigationClickListener(this, 1))
        b.rootView.findViewById<View>(R.id.vb_outlet_cloud_section).setOnClickListener(VitaBridgeDevicesNavigationClickListener(this, 2))
        b.vbOutletWebhookPrimaryBtn.setOnClickListener(VitaBridgeDevicesNavigationClickListener(this, 3))
        b.rootView.findViewById<View>(R.id.vb_outlet_jsonl_section).setOnClickListener(VitaBridgeDevicesNavigationClickListener(this, 4))
        b.rootView.findViewById<View>(R.id.vb_stage_hc).setOnClickListener(VitaBridgeDevicesNavigationClickListener(this, 8))
        b.rootView.findViewById<View>(R.id.vb_devices_watchfaces).setOnClickListener(VitaBridgeDevicesNavigationClickListener(this, 9))
        return b.rootView
    }

    /**
     * Receiving only between onStart and onStop means changes made while the tab is stopped are
     * missed. The renderAll after registering catches up with them.
     */
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(GBDevice.ACTION_DEVICE_CHANGED).apply {
            addAction(DeviceManager.ACTION_DEVICES_CHANGED)
            addAction(GB.ACTION_NEW_DATA)
        }
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(changes, filter)
        renderAll()
    }

    /**
     * Unregisters before super.onStop, while requireContext still resolves.
     */
    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(changes)
        super.onStop()
    }

    /**
     * The sheet is dismissed before the binding is cleared, so it does not outlive the view it
     * redraws. Renders that arrive later return early.
     */
    override fun onDestroyView() {
        activeDeviceSheet?.dismiss()
        binding = null
        super.onDestroyView()
    }

    /**
     * The safe calls make a reselect a no-op when the view is gone.
     */
    override fun onVitaBridgeTabReselected() {
        binding?.vbDevicesScroll?.smoothScrollTo(0, 0)
    }

    /**
     * Read again on every call, so each render sees the manager's current list.
     */
    private fun devices(): List<GBDevice> = GBApplication.app().deviceManager.devices

    /** Opens the data outlets screen on [outlet]'s panel ("webhook", "file"). */
    fun openDataOutlet(outlet: String) {
        startActivity(VitaBridgeDataOutletsActivity.createIntent(requireContext(), outlet))
    }

    /**
     * The subtitle gets the total and the count of initialized devices; with three devices and one
     * ready, it is formatted with 3 and 1. The source stage counts hidden devices too.
     */
    fun renderAll() {
        val b = binding ?: return
        val all = devices()
        b.vbDevicesSubtitle.text = getString(R.string.vb_devices_subtitle, all.size, all.count { it.isInitialized })
        b.vbStageSourceSub.text = getString(R.string.vb_devices_stage_source, all.size)
        renderMyDevicesCard()
    }

    /**
     * Rebuilds the card from scratch: all rows are removed, and then visible rows, the hidden
     * label and, if expanded, the hidden rows are added in the manager's order.
     */
    fun renderMyDevicesCard() {
        val b = binding ?: return
        val context = requireContext()
        val vitaPrefs = VitaBridgePrefs(context)
        // partition returns the matching devices first, so the hidden devices land in the first
        // element of the pair.
        val (hiddenDevices, shown) = devices().partition { vitaPrefs.isDeviceHidden(it.address) }
        b.vbDevicesSectionSummary.text = getString(R.string.vb_devices_my_devices)
        val container = b.vbDevicesCardContainer
        container.removeAllViews()
        // The empty message appears only when there are no devices at all. If all three devices
        // are hidden, the card shows just the hidden label with the count 3.
        if (shown.isEmpty() && hiddenDevices.isEmpty()) {
            container.addView(VitaBridgeDialogs.label(context, getString(R.string.vb_devices_empty), 14f, R.color.vb_ink3, false).apply {
                setPadding(context.dp(16), context.dp(16), context.dp(16), context.dp(16))
            })
        }
        shown.forEach { container.addView(deviceRow(context, it)) }
        if (hiddenDevices.isNotEmpty()) {
            container.addView(VitaBridgeDialogs.label(context, getString(R.string.vb_devices_hidden, hiddenDevices.size), 13f, R.color.vb_teal_ink, false).apply {
                setPadding(context.dp(16), context.dp(12), context.dp(16), context.dp(12))
                setOnClickListener(VitaBridgeDevicesNavigationClickListener(this@VitaBridgeDevicesFragment, 5))
            })
            if (hiddenSectionExpanded) hiddenDevices.forEach { container.addView(deviceRow(context, it)) }
        }
    }

    /** The row's lines: state and battery, then a scale's last weigh-in and power mode. */
    private fun statusLines(context: Context, device: GBDevice): List<String> {
        val lines = mutableListOf<String>()
        // takeIf yields null outside 0..100 and orEmpty turns that into "". A level of 85 gives "
        // · 85%", while -1 or 120 adds nothing.
        val battery = device.batteryLevel.takeIf { it in 0..100 }?.let { " · $it%" }.orEmpty()
        lines += device.getStateString(context) + battery
        if (VitaBridgeScalePowerManager.isScaleDevice(device)) {
            // `use` closes the read-only handle after the query. Coordinators without a weight
            // provider yield null, so no weigh-in line is added.
            val latest = GBApplication.acquireDbReadOnly().use { db ->
                device.deviceCoordinator.getWeightSampleProvider(device, db.daoSession)?.latestSample
            }
            if (latest != null) {
                // The timestamp is read as milliseconds and shown in the default locale's short
                // date and time.
                val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(latest.timestamp))
                // Locale.US keeps a dot as the decimal separator, so 72.46 kg becomes "72.5".
                lines += getString(R.string.vb_devices_last_weighin, String.format(Locale.US, "%.1f", latest.weightKg), time)
            }
            val address = device.address
            // Returns the milliseconds left in the temporary wake. Zero or less means no countdown
            // is shown and the status is formatted as not awake.
            val remaining = VitaBridgeScalePowerManager.temporaryWakeRemainingMs(address, System.currentTimeMillis())
            val policy = VitaBridgeScalePowerManager.loadPolicy(context, address)
            // Minutes and seconds come from the remaining milliseconds: 125000 ms gives
            // 125000/60000 = 2 and 125000/1000 % 60 = 5, so " 2:05".
            lines += VitaBridgeScalePowerManager.formatShortStatus(policy, remaining > 0, context) +
                if (remaining > 0) String.format(Locale.US, " %d:%02d", remaining / 60000, remaining / 1000 % 60) else ""
        }
        return lines
    }

    /**
     * Each row has a 32dp icon, then a text column, then any card actions, then an optional
     * capsule. The text column has width 0, weight 1 and height -2 (WRAP_CONTENT), so it takes the
     * space the others leave.
     */
    private fun deviceRow(context: Context, device: GBDevice): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.dp(16), context.dp(12), context.dp(12), context.dp(12))
        addView(ImageView(context).apply { setImageResource(device.deviceCoordinator.defaultIconResource) },
            LinearLayout.LayoutParams(context.dp(32), context.dp(32)).apply { marginEnd = context.dp(12) })
        val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Falls back to the address when aliasOrName is null.
        texts.addView(VitaBridgeDialogs.label(context, device.aliasOrName ?: device.address, 15f, R.color.vb_ink, true))
        statusLines(context, device).forEach { texts.addView(VitaBridgeDialogs.label(context, it, 12.5f, R.color.vb_ink3, false)) }
        addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        // The device's own card buttons (a watch's lights); a tap sends the action's id to the device
        (device.deviceCoordinator as? AbstractDeviceCoordinator)?.getCardActions(device)?.filter { it.isVisible(device) }?.forEach { action ->
            addView(ImageView(context).apply {
                setImageResource(action.getIcon(device))
                contentDescription = action.getDescription(context, device)
                // The tap sends only the action's id, through the device's service.
                setOnClickListener { GBApplication.deviceService(device).onSendConfiguration(action.id) }
            }, LinearLayout.LayoutParams(context.dp(40), context.dp(40)).apply { marginEnd = context.dp(8) })
        }
        // A ready device's Sync shows, as on its sheet, only when its coordinator fetches data
        val quick = if (!device.isInitialized) R.string.vb_devices_connect
            else if (device.deviceCoordinator.supportsDataFetching(device)) R.string.vb_devices_sync else null
        // When the device is initialized but fetches no data, quick is null and no capsule is
        // added. The capsule is disabled while connecting or busy, and its callback index 0 is the
        // same one the sheet's Sync uses.
        if (quick != null) addView(VitaBridgeButtons.rowCapsule(context, getString(quick), enabled = !isConnecting(device) && !device.isBusy,
            onClick = VitaBridgeDevicesDeviceActionCallback(this@VitaBridgeDevicesFragment, context, device, 0)))
        // A tap anywhere else on the row opens the control sheet.
        setOnClickListener(VitaBridgeDevicesControlSheetClickListener(this@VitaBridgeDevicesFragment, device, 0))
    }

    /**
     * Only one sheet exists at a time, because the previous one is dismissed first. The local
     * refresh closure rebuilds the whole content and is kept in refreshDeviceSheet, so outside
     * events redraw it.
     */
    fun showDeviceControlSheet(device: GBDevice) {
        val context = requireContext()
        activeDeviceSheet?.dismiss()
        val dialog = BottomSheetDialog(context)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, context.dp(16), 0, context.dp(24))
        }
        // Adds one tappable row at least 48dp high. The return value of `run` is ignored.
        fun action(label: Int, run: () -> Any?) {
            content.addView(TextView(context).apply {
                text = getString(label)
                textSize = 15f
                setTextColor(context.getColor(R.color.vb_ink))
                minHeight = context.dp(48)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(24), 0, context.dp(24), 0)
                setOnClickListener { run() }
            })
        }
        // The device is looked up by address on every redraw, so the state is current. It falls
        // back to the captured device when the manager no longer lists that address.
        val refresh = {
            content.removeAllViews()
            val current = GBApplication.app().deviceManager.getDeviceByAddress(device.address) ?: device
            content.addView(VitaBridgeDialogs.label(context, current.aliasOrName ?: current.address, 18f, R.color.vb_ink, true).apply {
                setPadding(context.dp(24), 0, context.dp(24), context.dp(4))
            })
            statusLines(context, current).forEach {
                content.addView(VitaBridgeDialogs.label(context, it, 13f, R.color.vb_ink3, false).apply {
                    setPadding(context.dp(24), 0, context.dp(24), 0)
                })
            }
            val coordinator = current.deviceCoordinator
            if (current.state == GBDevice.State.NOT_CONNECTED) {
                action(R.string.vb_devices_connect, VitaBridgeDevicesConnectToggle(current, false, this, context))
            } else {
                action(R.string.vb_devices_disconnect, VitaBridgeDevicesConnectToggle(current, true, this, context))
            }
            if (current.isInitialized && coordinator.supportsDataFetching(current)) {
                action(R.string.vb_devices_sync, VitaBridgeDevicesDeviceActionCallback(this, context, current, 0))
            }
            if (VitaBridgeScalePowerManager.isScaleDevice(current)) {
                action(R.string.vb_devices_wake_scale, VitaBridgeDevicesDeviceActionCallback(this, context, current, 1))
                // Opens the mode picker without closing the sheet, so the sheet can be redrawn
                // with the new mode afterwards.
                action(R.string.vb_devices_scale_power) { pickScalePower(context, current) }
            }
            if (current.isInitialized && coordinator.supportsFindDevice(current)) {
                action(R.string.vb_devices_find, VitaBridgeDevicesDeviceActionCallback(this, context, current, 2))
            }
            if (current.isInitialized && coordinator is SoundpeatsCoordinator) action(R.string.soundpeats_custom_eq) {
                dialog.dismiss()
                context.startActivity(Intent(context, SoundpeatsEqEditorActivity::class.java).putExtra(GBDevice.EXTRA_DEVICE, current))
            }
            if (current.isInitialized && coordinator is NxWearB8Coordinator) action(R.string.nx_wear_b8_measure) {
                dialog.dismiss()
                NxWearB8MeasurementDialog.show(context, current)
            }
            if (current.isInitialized && GallerySourceRegistry.get(current.address) != null) action(R.string.gallery_title) {
                dialog.dismiss()
                context.startActivity(Intent(context, GalleryActivity::class.java).putExtra(GBDevice.EXTRA_DEVICE, current))
            }
            if (coordinator is GarminCoordinator) action(R.string.vendor_import_title) {
                dialog.dismiss()
                context.startActivity(Intent(context, VendorDataImportActivity::class.java).putExtra(GBDevice.EXTRA_DEVICE, current))
            }
            if (VitaBridgeWatchfaces.deviceProfile(context, current) != null) {
                action(R.string.vb_devices_watchface_center, VitaBridgeDevicesSheetAction(dialog, this, context, current, 5))
            }
            action(R.string.vb_devices_settings) { dialog.dismiss(); DeviceSettingsActivity.start(context, current) }
            action(R.string.vb_devices_permissions) {
                dialog.dismiss()
                context.startActivity(Intent(context, DevicePermissionsActivity::class.java).putExtra("device", current))
            }
            action(R.string.vb_devices_diagnostics, VitaBridgeDevicesOpenDiagnostics(dialog, context, current, 0))
            action(R.string.vb_devices_rename, VitaBridgeDevicesSheetAction(dialog, this, context, current, 0))
            action(R.string.vb_devices_drawer_details, VitaBridgeDevicesSheetAction(dialog, this, context, current, 1))
            action(R.string.vb_devices_system_bond, VitaBridgeDevicesSheetAction(dialog, this, context, current, 2))
            action(R.string.vb_devices_remove_pairing, VitaBridgeDevicesSheetAction(dialog, this, context, current, 3))
            val hidden = VitaBridgePrefs(context).isDeviceHidden(current.address)
            action(if (hidden) R.string.vb_devices_unhide else R.string.vb_devices_hide,
                VitaBridgeDevicesHideToggle(dialog, hidden, VitaBridgePrefs(context), current, this))
            action(R.string.vb_devices_delete) { dialog.dismiss(); VitaBridgeDevicesDeviceActionCallback(this, context, current, 3).invoke() }
        }
        // Runs once before setContentView, so the sheet opens already filled.
        refresh()
        dialog.setContentView(content)
        // The dismiss listener gets a new, empty object reference together with the fragment and
        // this dialog.
        dialog.setOnDismissListener(VitaBridgeDevicesSheetDismissListener(kotlin.jvm.internal.Ref.ObjectRef<Job>(), this, dialog))
        // Both fields are set before show, so a broadcast that arrives while the sheet opens
        // already redraws it.
        activeDeviceSheet = dialog
        refreshDeviceSheet = refresh
        dialog.show()
    }

    /**
     * The index is used in both directions. The current mode's ordinal preselects a label, and the
     * picked index maps back through ScalePowerMode.entries, so the three labels match the modes
     * by position; picking the second label gives entries[1].
     */
    private fun pickScalePower(context: Context, device: GBDevice) {
        val policy = VitaBridgeScalePowerManager.loadPolicy(context, device.address)
        val labels = listOf(R.string.vb_r2_dev_scale_status_always, R.string.vb_devices_scale_scheduled, R.string.vb_r2_dev_scale_status_manual)
        VitaBridgeDialogs.showSingleChoice(
            context,
            getString(R.string.vb_devices_scale_power),
            ArrayList(labels.map { VitaBridgeDialogs.ChoiceItem(getString(it)) }),
            policy.mode.ordinal,
        ) { index ->
            VitaBridgeDevicesDialogResult(context, device, this).invoke(policy.copy(mode = ScalePowerMode.entries[index]))
            refreshDeviceSheet?.invoke()
        }
    }

    /** Shows once per device that its support is experimental. */
    fun maybeShowExperimentalConnectTip(context: Context, device: GBDevice) {
        // Devices that are not experimental return here and never get the key.
        if (!device.deviceCoordinator.isExperimental) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The key is per address, so a second unit of the same model shows the tip again.
        val key = "vitabridge_experimental_tip_" + device.address
        if (prefs.getBoolean(key, false)) return
        // The flag is stored before the toast. apply writes it asynchronously, while the in-memory
        // value is visible at once.
        prefs.edit().putBoolean(key, true).apply()
        GB.toast(context, getString(R.string.vb_devices_experimental_tip), 1, GB.INFO, null)
    }

    /** Wakes the scale for a while and counts the time down on its row. */
    fun wakeScale(context: Context, address: String): Job? {
        // An unknown address returns null without triggering a wake.
        val device = GBApplication.app().deviceManager.getDeviceByAddress(address) ?: return null
        VitaBridgeScalePowerManager.triggerTemporaryWake(context, device)
        // Any earlier countdown for this address is cancelled first, so at most one loop runs per
        // scale.
        wakeCountdownJobs.remove(address)?.cancel()
        // Reading viewLifecycleOwner throws when there is no view, and the loop is cancelled when
        // the view is destroyed. While the scale is awake, it redraws once a second, so the row
        // counts down.
        val job = viewLifecycleOwner.lifecycleScope.launch {
            while (VitaBridgeScalePowerManager.isTemporarilyAwake(address)) {
                renderMyDevicesCard()
                refreshDeviceSheet?.invoke()
                delay(1000)
            }
            // A cancelled job stops at delay and never reaches this line, so it cannot remove a
            // newer job stored under the same address.
            wakeCountdownJobs.remove(address)
            renderMyDevicesCard()
            refreshDeviceSheet?.invoke()
        }
        wakeCountdownJobs[address] = job
        return job
    }

    /** Stores the new alias (a blank one clears it) and reports the outcome. */
    suspend fun renameDevice(device: GBDevice, name: String, appContext: Context, message: String, failedMessage: String) {
        // The alias is written and saved on the IO dispatcher. runCatching turns any exception
        // into false, and that picks the failure message.
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                device.alias = name.ifBlank { null }
                GBApplication.app().deviceManager.add(device)
            }.isSuccess
        }
        // Runs back on the launching scope's dispatcher. A duration of 0 is Toast.LENGTH_SHORT,
        // and the application context keeps the toast independent of the fragment.
        GB.toast(appContext, if (ok) message else failedMessage, 0, if (ok) GB.INFO else GB.ERROR, null)
        // Returns early if the view is already gone. An open sheet is redrawn after the card.
        renderAll()
        refreshDeviceSheet?.invoke()
    }

    /**
     * A device that is connected but not yet initialized counts as connecting, and one that is
     * initialized does not.
     */
    companion object {
        /** Whether a connection is under way but the device isn't ready yet. */
        @JvmStatic
        fun isConnecting(device: GBDevice): Boolean =
            device.isConnecting || (device.isConnected && !device.isInitialized)
    }
}
