/*
 * Shows a watchface screen in one of two modes, picked by the "library" intent extra (true when
 * absent): a phone library of stored watchface files, or the faces installed on one device named
 * by the "address" extra. Every state change ends in render(), which clears page.pois and rebuilds
 * the chosen mode from scratch, so view code never patches rows in place. Files reach a watch
 * along importFile → chooseDevice → install, which hands a library URI to FwAppInstallerActivity.
 * Preview results, the single pending set/remove request and the last error with its retry are
 * kept in fields and read again on each rebuild. Local broadcasts about watchface or device
 * changes trigger that rebuild.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.zip.ZipFile
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryActivityV2
import nodomain.freeyourgadget.gadgetbridge.activities.install.FwAppInstallerActivity
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice.State
import nodomain.freeyourgadget.gadgetbridge.service.devices.huawei.HuaweiWatchfaceManager
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfacePreviewResolver
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfacePreviewResolver.CachedInstalledThumb
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfacePreviewResolver.PreviewResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces.Face
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces.ManagementMode
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces.Note
import nodomain.freeyourgadget.vitabridge.R

/**
 * Builds its screen with the page object's section, row, actionRow and divider calls. All rows
 * come from the current field state plus what VitaBridgeWatchfaces reports for each device.
 */
class VitaBridgeWatchfaceActivity : AppCompatActivity() {
    /**
     * Face id whose cover image is being picked. It is set just before imagePicker launches,
     * because the result callback gets only the URI. It is saved in onSaveInstanceState so it
     * survives recreation while the picker is open.
     */
    internal var coverId: String? = null
    /**
     * Text shown as the Error state card once no rows render. It is cleared only by
     * retryLastAction.
     */
    private var lastError: String? = null
    /**
     * Action run by retryLastAction. message() always sets it to refresh.
     */
    private var lastRetry: (() -> Unit)? = null
    internal lateinit var page: VitaBridgePage
    /**
     * The one set-current or remove request waiting for the watch to answer. It is cleared by the
     * UPDATED broadcast or by the 15 s timeout in requestChange.
     */
    private var pendingChange: Change? = null
    /**
     * Extension chosen in the library filter chips. Null means "All".
     */
    internal var selectedExtFilter: String? = null
    /**
     * Files whose preview is loading right now. Set insertion returns false for a file already
     * present, so repeated renders never start a second load for the same file.
     */
    internal val loadingPreviews = LinkedHashSet<File>()
    /**
     * Preview results for this screen, keyed by file. It is filled from the resolver cache or from
     * loadAsync results, so later renders skip the lookup.
     */
    internal val previews = LinkedHashMap<File, PreviewResult>()
    internal val picker = registerForActivityResult(ActivityResultContracts.OpenDocument(), VitaBridgeWatchfaceActivityResultCallback(this, 0))
    /**
     * Saves the picked image as the cover of face coverId on the target device (VitaBridgeWatchfaces.shareCover).
     * Nothing happens if the picker was cancelled or coverId was lost.
     */
    internal val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent(), VitaBridgeWatchfaceActivityResultCallback(this, 1))
    /**
     * Re-renders on any of the three registered actions. Only the watchfaces UPDATED action also
     * ends the wait for a pending change.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An UPDATED broadcast is taken as the watch's answer, so a new change request may be
            // sent. Without this line, requestChange would refuse until the 15 s timeout fires.
            if (intent.action == "vitabridge.watchfaces.UPDATED") {
                // A switch made to remove the current face is followed by that removal.
                val done = pendingChange
                pendingChange = null
                done?.removeAfterSwitch?.let { id -> getTarget()?.let { requestChange(it, Change(id, true, null)) } }
            }
            render()
        }
    }

    /**
     * Theme and language are applied before super.onCreate, so they take effect for the views
     * created from there on. Field state is restored from the bundle before the page is built.
     */
    override fun onCreate(bundle: Bundle?) {
        VitaBridgeTheme.apply(this, true)
        AndroidUtils.setLanguage(this, GBApplication.getLanguage())
        super.onCreate(bundle)
        coverId = bundle?.getString("cover")
        selectedExtFilter = bundle?.getString("selectedExtFilter")
        // Title depends on the mode: the watchface center title for library mode, the
        // manage-device title for device mode.
        page = VitaBridgePage(
            this,
            getString(if (intent.getBooleanExtra("library", true)) R.string.vb_devices_watchface_center else R.string.vb_r2_dev_wf_manage_title),
            false,
        )
        // Registered here and unregistered in onDestroy. Updates therefore keep arriving while the
        // activity is stopped, and the next render reflects them.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction("vitabridge.watchfaces.UPDATED")
                addAction("nodomain.freeyourgadget.gadgetbridge.gbdevice.action.device_changed")
                addAction("nodomain.freeyourgadget.gadgetbridge.devices.devicemanager.action.devices_changed")
            },
        )
        // A file opened into this activity is imported only on first creation. After a rotation or
        // restore the bundle is non-null, so the same URI is not copied and offered again.
        if (bundle == null) intent.data?.let(::importFile)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    /**
     * Rebuilds on every return to the screen. In device mode it also asks a supported watch for
     * its app list, whose answer later arrives as a broadcast.
     */
    override fun onResume() {
        super.onResume()
        render()
        if (!intent.getBooleanExtra("library", true) && getTarget()?.let(VitaBridgeWatchfaces::supports) == true) refresh()
    }
    /**
     * Saves coverId and the filter so a pending cover pick and the chosen chip survive recreation.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        bundle.putString("cover", coverId); bundle.putString("selectedExtFilter", selectedExtFilter); super.onSaveInstanceState(bundle)
    }
    /**
     * Single entry point for redrawing. The old rows must be removed first, because both render
     * paths only add views.
     */
    internal fun render() {
        page.pois.removeAllViews()
        if (intent.getBooleanExtra("library", true)) renderLibrary() else renderDevice()
    }

    /**
     * Library mode. With a target device it lists only files that device accepts. Without one it
     * lists all devices, offers extension filter chips and lets the user pick a device at install
     * time. Rows are added into sections in this order: import row, device rows, filters, saved
     * files, then a state card if nothing else was shown.
     */
    private fun renderLibrary() {
        val target = getTarget()
        // Null when no device is targeted or the device has no watchface profile. The import hint
        // then lists all supported formats.
        val profile = target?.let { VitaBridgeWatchfaces.deviceProfile(this, it) }
        val importSection = page.section(target?.aliasOrName ?: getString(R.string.vb_r2_dev_wf_phone_library), 0)
        page.actionRow(
            importSection,
            getString(R.string.vb_r2_dev_wf_import_title),
            getString(R.string.vb_r2_dev_wf_import_action),
            profile?.let { getString(R.string.vb_r2_dev_wf_supported_format, it.formatHint) } ?: getString(R.string.vb_r2_dev_wf_supported_formats_all),
            true,
            VitaBridgeWatchfaceActivityAction(this, 0),
        )
        val nativeMode = ManagementMode.VITABRIDGE_NATIVE
        val designerMode = ManagementMode.DESIGNER
        // The "manage device" row appears only when a targeted device has a profile. Tapping it
        // opens that device's settings, or the device picker if no devices are known.
        if (target != null && profile != null) {
            val mode = profile.mode
            page.addDivider(importSection)
            val statusDecision = deviceLampDecision(target)
            // A face count is shown only in native mode and only after a snapshot exists.
            // Otherwise synced is null and the when below picks a text from the mode and the lamp
            // state.
            val synced = if (mode == nativeMode) VitaBridgeWatchfaces.snapshot(this, target.address)?.faces?.size else null
            val managementSummary = synced?.let { resources.getQuantityString(R.plurals.vb_r2_dev_wf_cached_count, it, it) }
                ?: when {
                    mode == designerMode -> getString(R.string.vb_r2_dev_wf_sub_designer)
                    statusDecision.state == LampState.OK -> getString(R.string.vb_r2_dev_wf_sub_ok)
                    else -> getString(R.string.vb_r2_dev_wf_sub_connect)
                }
            val statusLamp = VitaBridgeStatusLampView(this).also { it.bind(statusDecision) }
            page.row(
                importSection,
                getString(R.string.vb_r2_dev_wf_manage_device),
                managementSummary,
                statusLamp,
                true,
                { openDeviceConnection() },
            )
        }
        // No target: list every device that has a watchface profile. Tapping a device opens a new
        // instance of this activity in device mode for that address.
        if (target == null) {
            val deviceSection = page.section(getString(R.string.vb_r2_dev_wf_device_section), 0)
            val devices = getDevices()
            if (devices.isEmpty()) {
                page.row(
                    deviceSection,
                    getString(R.string.vb_r2_dev_wf_no_devices_title),
                    getString(R.string.vb_r2_dev_wf_no_devices_subtitle),
                    null,
                    true,
                    null,
                )
            } else devices.forEachIndexed { index, device ->
                if (index > 0) page.divider(deviceSection)
                // Same summary rules as the target row, but using the "synced" plural and the
                // per-mode "supports" texts.
                val deviceProfile = VitaBridgeWatchfaces.deviceProfile(this, device)
                val synced = if (deviceProfile?.mode == nativeMode) {
                    VitaBridgeWatchfaces.snapshot(this, device.address)?.faces?.size
                } else null
                val managementSummary = synced?.let { resources.getQuantityString(R.plurals.vb_r2_dev_wf_synced_count, it, it) }
                    ?: when {
                        deviceProfile?.mode == designerMode -> getString(R.string.vb_r2_dev_wf_supports_designer)
                        deviceProfile?.mode == ManagementMode.UPSTREAM_APP_MANAGER -> getString(R.string.vb_r2_dev_wf_supports_app_manager)
                        else -> getString(R.string.vb_r2_dev_wf_supports_push)
                    }
                // Parts that are null are dropped before joining. For example, a format hint plus
                // "3 synced" become "hint · 3 synced", and with no profile at all the line is only
                // the push text.
                val summary = listOfNotNull(deviceProfile?.formatHint, managementSummary).joinToString(" · ")
                val deviceStatusLamp = VitaBridgeStatusLampView(this).also { it.bind(deviceLampDecision(device)) }
                page.row(
                    deviceSection,
                    device.aliasOrName!!,
                    summary,
                    deviceStatusLamp,
                    true,
                    VitaBridgeWatchfaceActivityDeviceAction(this, device, 0),
                )
            }
        }

        // Saved files are the files in the watchface directory whose name has a known extension,
        // oldest first by modification time.
        val librarySection = page.section(getString(R.string.vb_r2_dev_wf_saved_section), 0)
        val files = (VitaBridgeWatchfaces.directory(this).listFiles() ?: emptyArray()).filter { VitaBridgeWatchfaces.extension(it.name) != null }.sortedBy { it.lastModified() }
        // The library is truly empty only when no file exists, no error is pending and nothing is
        // loading. The card then says Empty if any device is connected, otherwise Disconnected.
        if (files.isEmpty() && lastError == null && loadingPreviews.isEmpty()) {
            val state = if (target?.isConnected == true || getDevices().any { it.isConnected }) WatchfaceCenterState.Empty else WatchfaceCenterState.Disconnected
            renderStateCard(state, ::openDeviceConnection, null, librarySection)
            return
        }

        // Extension filter chips
        val availableExts = files.mapNotNull { VitaBridgeWatchfaces.formatOf(it.name) }.toSet().sortedBy { it.ext }
        // If the chosen extension no longer has any file (for example after deletion), the filter
        // falls back to "All" rather than showing an empty list.
        if (selectedExtFilter != null && availableExts.none { it.ext == selectedExtFilter }) selectedExtFilter = null
        // Chips show only when no device is targeted, because a target already limits the list to
        // compatible files.
        if (target == null && availableExts.isNotEmpty()) {
            // The first chip is always "All" with the total count. For example, three .a files and
            // two .b files give "All (5)", "A (3)", "B (2)".
            val allLabel = getString(R.string.vb_r2_dev_wf_filter_all, files.size)
            val chips = listOf<Pair<String?, String>>(null to allLabel) + availableExts.map {
                val label = it.chipLabelRes?.let { res -> getString(res) } ?: it.chipLabel
                val count = files.count { file -> VitaBridgeWatchfaces.extension(file.name) == it.ext }
                it.ext to "$label ($count)"
            }
            // More than three chips, meaning "All" plus three or more formats, use a horizontally
            // scrolling segmented control. Up to three fit in the page's plain segmented row.
            if (chips.size > 3) {
                // Converts density-independent pixels to pixels. For example, 16 becomes 32 at
                // density 2.0.
                val dp = { value: Int -> (value * resources.displayMetrics.density).toInt() }
                val filterRow = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(16), dp(12), dp(16), dp(12))
                }
                filterRow.addView(page.label(getString(R.string.vb_r2_dev_wf_filter_title), 15f, R.color.vb_ink, true))
                // indexOfFirst returns -1 when the filter matches no chip. That is mapped to 0, so
                // "All" is highlighted.
                val selectedIndex = chips.indexOfFirst { it.first == selectedExtFilter }.takeIf { it >= 0 } ?: 0
                // Choosing the chip that is already selected does not trigger a rebuild.
                val builder = VitaBridgeSegmentedControl.build(this, chips.map { it.second }, selectedIndex, 32, onSelected = VitaBridgeWatchfaceActivityFilterSelector(ArrayList(chips), this, 0))
                // Many chips: let the segmented control scroll sideways
                val scroll = HorizontalScrollView(this).apply {
                    isHorizontalScrollBarEnabled = false
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) }
                    addView(builder.root)
                }
                filterRow.addView(scroll)
                librarySection.addView(filterRow)
            } else {
                // Same selection rule as the scrolling variant.
                val selectedIndex = chips.indexOfFirst { it.first == selectedExtFilter }.takeIf { it >= 0 } ?: 0
                page.segmentedRow(
                    librarySection,
                    getString(R.string.vb_r2_dev_wf_filter_title),
                    chips.map { it.second },
                    selectedIndex,
                    null,
                    true,
                    VitaBridgeWatchfaceActivityFilterSelector(ArrayList(chips), this, 1),
                )
            }
            page.divider(librarySection)
        }

        // The filter applies only in untargeted mode, matching when the chips are shown.
        val filteredFiles = if (target == null && selectedExtFilter != null) files.filter { VitaBridgeWatchfaces.extension(it.name) == selectedExtFilter } else files
        // Tracks whether a file row was drawn, so dividers go only between rows and the empty
        // state can be chosen afterwards.
        var renderedAny = false
        filteredFiles.forEach { file ->
            var cached = previews[file]
            if (cached == null) {
                cached = VitaBridgeWatchfacePreviewResolver.cache.get(VitaBridgeWatchfacePreviewResolver.cacheKeyFor(file))
                if (cached != null) previews[file] = cached
            }
            // A file without a preview is not drawn yet. Its load callback stores any result and
            // re-renders, and the row appears then. A null result leaves the file absent from
            // previews, so the next render looks it up again.
            if (cached == null) {
                if (loadingPreviews.add(file)) VitaBridgeWatchfacePreviewResolver.loadAsync(this, file, VitaBridgeWatchfaceActivityPreviewCallback(this, file))
                return@forEach
            }
            // screenSpec and version come from the preview and feed both the summary line and the
            // compatibility check.
            val screenSpec = cached.screenSpec
            val version = cached.version
            // With a device selected, only list files that device can take
            if (target != null && VitaBridgeWatchfaces.compatibility(target, file.extension, screenSpec ?: "", this) != null) return@forEach
            if (renderedAny) page.divider(librarySection)
            renderedAny = true
            // Devices whose snapshot already lists a face whose package name equals this file's
            // name.
            val compatible = installedDevices(file)
            val format = VitaBridgeWatchfaces.formatOf(file.name)
            val formatLabel = format?.brandAndExt(this) ?: ".${file.extension}"
            // Title fallback: the preview's title if not blank, then the library title for the
            // file name, then the raw file name.
            val title = cached.title?.takeIf { it.isNotBlank() } ?: VitaBridgeWatchfaces.libraryTitle(this, file.name) ?: file.name
            // The preview subtitle is shown only if it is not one of the "no preview" placeholder
            // texts and no screen spec or version exists. Otherwise those fields describe the file
            // instead.
            val subtitle = cached.subtitle?.takeIf {
                it.isNotBlank() && it != "No embedded preview; still installable" &&
                    it != getString(R.string.vb_r2_dev_wf_preview_unsupported) && screenSpec == null && version == null
            }
            val deviceNames = compatible.takeIf { it.isNotEmpty() }
                ?.joinToString(getString(R.string.vb_r2_dev_list_separator)) { device -> device.aliasOrName }
            // Empty parts are dropped. For example, format label, screen spec and two device names
            // give "label · spec · dev1, dev2" with the configured list separator.
            val summary = listOfNotNull(formatLabel, screenSpec, version, subtitle, deviceNames).joinToString(" · ")
            // The thumbnail view is created only when the preview has a bitmap. Otherwise the row
            // has no leading image.
            val previewView = cached.bitmap?.let {
                ImageView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(page.dp(42), page.dp(54))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageBitmap(it)
                }
            }
            // Tapping a file installs it on the target, or asks which device to use.
            page.row(
                librarySection,
                title,
                summary,
                previewView,
                true,
            ) {
                val items = listOf(getString(R.string.vb_r2_dev_wf_install_action), getString(R.string.vb_r2_dev_wf_delete_from_library)) + compatible.map { it.aliasOrName }
                VitaBridgeDialogs.showSingleChoice(this, title, items.map { VitaBridgeDialogs.ChoiceItem(it) },
                    onSelect = VitaBridgeWatchfaceActivityItemSelector(this, file, screenSpec ?: "", title, ArrayList(compatible), 1))
            }
        }
        // Nothing was drawn because every file was loading, filtered out or incompatible. A
        // loading row shows while any preview is pending, since the load callbacks will re-render.
        if (!renderedAny) {
            if (loadingPreviews.isNotEmpty()) {
                page.row(librarySection, getString(R.string.vb_r2_dev_wf_loading), null, null, true, null)
                return
            }
            val connected = target?.isConnected == true || getDevices().any { it.isConnected }
            val error = lastError
            // Priority is a non-blank error first, then Disconnected when no device is connected,
            // else Empty. The Error card's button runs the stored retry, and the others open a
            // device connection.
            val state = when {
                error != null && error.isNotBlank() -> WatchfaceCenterState.Error(error)
                !connected -> WatchfaceCenterState.Disconnected
                else -> WatchfaceCenterState.Empty
            }
            renderStateCard(
                state,
                { if (state is WatchfaceCenterState.Error) retryLastAction() else openDeviceConnection() },
                null,
                librarySection,
            )
        }
    }

    /**
     * Device mode for the address extra. Native-mode devices get a full list of installed faces
     * with cover, edit, set-current and remove controls. Other modes get a summary card and
     * installable library files. A device with no profile renders nothing.
     */
    private fun renderDevice() {
        val target = getTarget()
        if (target == null) {
            // The target is missing, for example unpaired or not yet known. The card shows a
            // pending error if there is one, else Disconnected.
            val state = lastError?.let { WatchfaceCenterState.Error(it) } ?: WatchfaceCenterState.Disconnected
            renderStateCard(state, { if (state is WatchfaceCenterState.Error) retryLastAction() else openDeviceConnection() }, getString(R.string.vb_devices_installed_watchfaces))
            return
        }
        val profile = VitaBridgeWatchfaces.deviceProfile(this, target)
        if (profile == null) return
        val mode = profile.mode
        val format = profile.formatHint
        if (mode == ManagementMode.VITABRIDGE_NATIVE) {
            val device = target
            val address = target.address
            val deviceSection = page.section(device.aliasOrName, 0)
            // Opens this activity again without the "library" extra, so library mode is used,
            // filtered to this address.
            page.row(
                deviceSection,
                getString(R.string.vb_r2_dev_wf_install_from_library),
                getString(R.string.vb_r2_dev_wf_install_from_library_sub),
                null,
                true,
                VitaBridgeWatchfaceActivityDeviceAction(this, device, 1),
            )
            page.addDivider(deviceSection)
            val profileForFile = VitaBridgeWatchfaces.deviceProfile(this, device)
            page.actionRow(
                deviceSection,
                getString(R.string.vb_r2_dev_wf_import_file),
                getString(R.string.vb_r2_dev_wf_import_action),
                profileForFile?.formatHint.orEmpty(),
                false,
                VitaBridgeWatchfaceActivityAction(this, 0),
            )
            page.addDivider(deviceSection)
            val snapshot = VitaBridgeWatchfaces.snapshot(this, address)
            // The snapshot timestamp is used as epoch milliseconds and formatted in the default
            // locale.
            val updated = snapshot?.timestamp?.let { DateFormat.getDateTimeInstance().format(Date(it)) }
            val refreshDetail = listOfNotNull(
                getString(if (device.isConnected) R.string.vb_devices_connected else R.string.vb_devices_disconnected),
                updated?.let { getString(R.string.vb_r2_dev_wf_last_sync_time, it) },
            ).joinToString(" · ")
            page.actionRow(
                deviceSection,
                getString(R.string.vb_r2_dev_wf_refresh_title),
                getString(R.string.vb_r2_dev_wf_refresh_action),
                refreshDetail,
                false,
                VitaBridgeWatchfaceActivityDeviceAction(device, this),
            )
            // Faces are split into three groups: the current face; other named non-factory faces;
            // and factory faces or faces without a usable title. The later groups use the stored
            // title override, else the face's own name.
            val faces = snapshot?.faces ?: emptyList()
            val current = faces.filter(Face::current)
            val others = faces.filterNot(Face::current)
            val known = others.filter { !it.factory && deviceTitle(target, it).isNotBlank() }
            val unknown = others.filter { it.factory || deviceTitle(target, it).isBlank() }
            listOf(
                getString(R.string.vb_r2_dev_wf_section_current) to current,
                getString(R.string.vb_r2_dev_wf_section_known) to known,
                getString(R.string.vb_r2_dev_wf_section_unknown) to unknown,
            ).forEach { (title, group) ->
                val section = page.section(title, 0)
                // An empty group still gets a state card. Its button retries after an error,
                // otherwise it asks the watch for its list again.
                if (group.isEmpty()) {
                    val state = if (lastError?.isNotBlank() == true) {
                        WatchfaceCenterState.Error(lastError!!)
                    } else if (device.isConnected) {
                        WatchfaceCenterState.Empty
                    } else {
                        WatchfaceCenterState.Disconnected
                    }
                    renderStateCard(
                        state,
                        { if (state is WatchfaceCenterState.Error) retryLastAction() else refresh() },
                        null,
                        section,
                    )
                }
                group.forEachIndexed { index, face ->
                    if (index > 0) page.divider(section)
                    val note = VitaBridgeWatchfaces.note(this, address, face.id)
                    // Name fallback: the user's note name, then the stored or reported title, then
                    // the "unknown face" text with the face id.
                    val displayTitle = note.name.ifBlank { deviceTitle(target, face).ifBlank { getString(R.string.vb_r2_dev_wf_unknown_face, face.id) } }
                    // Blank parts, including the preinstalled marker for non-factory faces, are
                    // removed before joining with " · ".
                    val detail = listOf(
                        face.version,
                        note.text,
                        if (face.factory) getString(R.string.vb_r2_dev_wf_preinstalled) else "",
                    ).filter(String::isNotBlank).joinToString(" · ")
                    val preview = ImageView(this)
                    preview.layoutParams = LinearLayout.LayoutParams(page.dp(52), page.dp(56))
                    preview.scaleType = ImageView.ScaleType.FIT_CENTER
                    // A user-picked cover file takes precedence. Only when it is absent does the
                    // code look in the install-time thumbnail cache.
                    val coverFile = VitaBridgeWatchfaces.cover(preview.context, address, face.id)
                    var bitmap: Bitmap? = null
                    if (coverFile.isFile) {
                        bitmap = BitmapFactory.decodeFile(coverFile.absolutePath)
                    } else {
                        // No custom cover: fall back to the thumbnail cached when the face was installed
                        val thumbsDir = File(preview.context.applicationContext.filesDir, "vb_wf_thumbs")
                        val key = VitaBridgeWatchfaces.defaultCoverKey(address, face.id)
                        // Thumbnails live in files/vb_wf_thumbs/<normalized key>/. A face without
                        // a key, or a key that normalizes to blank, gets the default icon.
                        if (thumbsDir.exists() && !key.isNullOrBlank()) {
                            val thumbKey = VitaBridgeWatchfacePreviewResolver.normalizeThumbKey(key)
                            if (thumbKey.isNotBlank()) {
                                val thumbDir = File(thumbsDir, thumbKey)
                                val coverJpg = File(thumbDir, "cover.jpg")
                                // cover.jpg must exist before anything is read. Each decode and
                                // read is wrapped in runCatching, so a corrupt file gives a null
                                // bitmap instead of an exception.
                                if (coverJpg.exists()) {
                                    val coverBitmap = runCatching { BitmapFactory.decodeFile(coverJpg.absolutePath) }.getOrNull()
                                    val aodJpg = File(thumbDir, "aod.jpg")
                                    val aodBitmap = if (aodJpg.exists()) {
                                        runCatching { BitmapFactory.decodeFile(aodJpg.absolutePath) }.getOrNull()
                                    } else null
                                    val titleTxt = File(thumbDir, "title.txt")
                                    val thumbTitle = if (titleTxt.exists()) {
                                        runCatching { titleTxt.readText(Charsets.UTF_8).trim() }.getOrNull()
                                    } else null
                                    // A thumb is built only if the cover decoded or a non-blank
                                    // title was read. Otherwise the bitmap stays null and the
                                    // default icon is used.
                                    val thumb = if (coverBitmap != null || !thumbTitle.isNullOrBlank()) {
                                        CachedInstalledThumb(coverBitmap, aodBitmap, thumbTitle)
                                    } else null
                                    bitmap = thumb?.bitmap
                                }
                            }
                        }
                    }
                    if (bitmap != null) {
                        preview.setImageBitmap(bitmap)
                    } else {
                        preview.setImageResource(R.drawable.ic_watchface)
                    }
                    preview.contentDescription = getString(R.string.vb_r2_dev_wf_change_cover_cd, displayTitle)
                    // Remembers the face before launching the picker, because the picker's result
                    // callback only receives the URI.
                    preview.setOnClickListener {
                        coverId = face.id
                        imagePicker.launch("image/*")
                    }
                    val controls = LinearLayout(this).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        // The edit button opens the name and note dialog for this face.
                        addView(VitaBridgeButtons.rowCapsule(this@VitaBridgeWatchfaceActivity, getString(R.string.vb_r2_dev_wf_edit_action), VitaBridgeButtons.Tone.TONAL, 0, { edit(device, face, note) }))
                        addView(preview)
                    }
                    page.row(
                        section,
                        displayTitle,
                        detail,
                        controls,
                        true,
                        null,
                    )
                    val actions = LinearLayout(this).apply {
                        setPadding(page.dp(12), 0, page.dp(12), page.dp(8))
                        // "Set current" is offered only for faces that are not already current.
                        if (!face.current) {
                            addView(VitaBridgeButtons.rowCapsule(this@VitaBridgeWatchfaceActivity, getString(R.string.vb_r2_dev_wf_set_current), VitaBridgeButtons.Tone.TONAL, 0, { requestChange(device, Change(face.id, false, null)) }))
                        }
                        // No click handler is passed here. It is attached next, because the popup
                        // needs this very view as its anchor.
                        val moreButton = VitaBridgeButtons.rowCapsule(this@VitaBridgeWatchfaceActivity, getString(R.string.vb_r2_dev_wf_more_action), VitaBridgeButtons.Tone.SECONDARY, 0, null)
                        moreButton.setOnClickListener {
                            val popup = PopupMenu(this@VitaBridgeWatchfaceActivity, moreButton)
                            // One item, removal from the device; its listener checks that the device is connected and idle.
                            val replacements = faces.filter { it.id != face.id }.map { it.id to deviceTitle(target, it) }
                            popup.menu.add(getString(R.string.vb_r2_dev_wf_delete_from_device))
                                .setOnMenuItemClickListener(VitaBridgeWatchfaceActivityMenuItemClickListener(this@VitaBridgeWatchfaceActivity, device, face, displayTitle, replacements))
                            popup.show()
                        }
                        addView(moreButton)
                    }
                    section.addView(actions)
                }
            }
            // Native mode ends here. The summary card below is only for the other management
            // modes.
            return
        }
        // Device summary card
        val deviceSummarySection = page.section(target.aliasOrName, 0)
        // Summary row with the brand label, the format hint and a live status lamp.
        page.row(deviceSummarySection, profile.brandLabel, format, VitaBridgeStatusLampView(this).also { it.bind(deviceLampDecision(target)) }, true, null)
        page.addDivider(deviceSummarySection)
        page.row(
            deviceSummarySection,
            getString(R.string.vb_r2_dev_wf_install_from_phone_library),
            getString(R.string.vb_r2_dev_wf_install_from_phone_library_sub),
            null,
            true,
            VitaBridgeWatchfaceActivityDeviceAction(this, target, 1)
        )
        page.addDivider(deviceSummarySection)
        page.actionRow(
            deviceSummarySection,
            getString(R.string.vb_r2_dev_wf_import_local_install),
            getString(R.string.vb_r2_dev_wf_choose_file),
            getString(R.string.vb_r2_dev_wf_supported_format, format),
            true,
            VitaBridgeWatchfaceActivityAction(this, 0)
        )
        val managementActivity = profile.managementActivity
        // Only profiles that name a management activity get this row. Designer mode labels it
        // "open designer", and other modes "manage installed". The device goes along as the
        // "device" extra.
        if (managementActivity != null) {
            page.addDivider(deviceSummarySection)
            val open = mode == ManagementMode.DESIGNER
            page.row(
                deviceSummarySection,
                getString(if (open) R.string.vb_r2_dev_wf_open_designer else R.string.vb_r2_dev_wf_manage_installed),
                getString(if (open) R.string.vb_r2_dev_wf_open_designer_sub else R.string.vb_r2_dev_wf_manage_installed_sub),
                null,
                true,
                { startActivity(Intent(this, managementActivity).putExtra("device", target)) }
            )
        }

        // Only files with a known extension that this device accepts are listed. Compatibility is
        // checked with an empty screen spec, because previews may not be loaded yet.
        val files = (VitaBridgeWatchfaces.directory(this).listFiles() ?: emptyArray()).filter { VitaBridgeWatchfaces.extension(it.name) != null }.filter { VitaBridgeWatchfaces.compatibility(target, it.extension, "", this) == null }.sortedBy { it.lastModified() }
        if (files.isEmpty()) return

        val readySection = page.section(getString(R.string.vb_r2_dev_wf_local_ready_section), 0)
        files.forEachIndexed { index, file ->
            if (index > 0) page.divider(readySection)
            var cachedFile = previews[file]
            if (cachedFile == null) {
                cachedFile = VitaBridgeWatchfacePreviewResolver.cache.get(VitaBridgeWatchfacePreviewResolver.cacheKeyFor(file))
                if (cachedFile != null) previews[file] = cachedFile
            }
            // Unlike library mode, a file still loading is drawn at once with the file-based
            // title. The load callback re-renders it with the preview title.
            if (cachedFile == null && loadingPreviews.add(file)) {
                VitaBridgeWatchfacePreviewResolver.loadAsync(this, file, VitaBridgeWatchfaceActivityPreviewCallback(this, file))
            }
            val title = cachedFile?.title?.takeIf { it.isNotBlank() }
                ?: VitaBridgeWatchfaces.libraryTitle(this, file.name)
                ?: file.name
            val fmt = VitaBridgeWatchfaces.formatOf(file.name)?.brandAndExt(this) ?: ".${file.extension}"
            page.actionRow(
                readySection,
                title,
                getString(R.string.vb_r2_dev_wf_install_action),
                fmt,
                false,
                { install(file, cachedFile?.screenSpec ?: "", title, target) }
            )
        }
    }

    /**
     * Shows a dialog with the face's name (prefilled with the saved name, else the device title)
     * and note. Save trims both values and stores them in the "vitabridge_watchfaces" preferences,
     * then re-renders.
     */
    private fun edit(device: GBDevice, face: Face, note: Note) {
        val padding = page.dp(20)
        val nameInput = EditText(this).apply {
            hint = getString(R.string.vb_r2_dev_wf_name_hint)
            setSingleLine()
            setText(note.name.ifBlank { deviceTitle(device, face) })
        }
        val noteInput = EditText(this).apply {
            hint = getString(R.string.vb_r2_dev_wf_note_hint)
            setText(note.text)
        }
        LinearLayout(this).let { layout ->
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(padding, 0, padding, 0)
            layout.addView(nameInput)
            layout.addView(noteInput)
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.vb_r2_dev_wf_edit)
                .setView(layout)
                .setPositiveButton(R.string.save) { _, _ ->
                    VitaBridgeWatchfaceActivityListSaver(this, device, face)(listOf("name" to nameInput.text.toString(), "note" to noteInput.text.toString()))
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    /**
     * Appends an icon, a status lamp, a subtitle and one full-width action button for an empty,
     * disconnected or error state. It uses the given section, or a new one titled from title when
     * none is passed.
     */
    private fun renderStateCard(
        state: WatchfaceCenterState,
        action: () -> Unit,
        title: String? = null,
        section: LinearLayout? = null,
    ) {
        val group = section ?: page.section(title, 0)
        val dp = { value: Int -> (value * resources.displayMetrics.density).toInt() }
        val icon = ImageView(this)
        icon.layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
        val iconBackground = GradientDrawable()
        iconBackground.cornerRadius = dp(14).toFloat()
        iconBackground.setColor(getColor(R.color.vb_teal_tint))
        icon.background = iconBackground
        icon.setImageResource(R.drawable.ic_vb_watchface)
        icon.setColorFilter(getColor(R.color.vb_teal_ink))
        icon.setPadding(dp(11), dp(11), dp(11), dp(11))
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Error maps to a warning lamp and Disconnected to off. Every other state, such as Empty,
        // shows as active.
        val lampState = when (state) {
            is WatchfaceCenterState.Error -> LampState.WARN
            is WatchfaceCenterState.Disconnected -> LampState.OFF
            else -> LampState.ACTIVE
        }
        val lamp = VitaBridgeStatusLampView(this)
        lamp.setLamp(lampState.toViewKind(), state.statusValue(this), true)
        lamp.setPadding(0, dp(6), 0, 0)
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(16), dp(16), dp(16), dp(18))
        card.addView(icon)
        card.addView(lamp)
        val subtitle = page.label(state.subtitle(this), 13f, R.color.vb_ink2, false)
        subtitle.setPadding(0, dp(8), 0, dp(16))
        card.addView(subtitle)
        card.addView(VitaBridgeButtons.full(this, state.actionLabel(this)) { action() })
        group.addView(card)
    }

    /**
     * A stored title override keyed by address and face id wins over the name the watch reported.
     */
    private fun deviceTitle(device: GBDevice, face: Face): String =
        getSharedPreferences("vitabridge_watchfaces", 0).getString("title:${device.address}:${face.id}", null) ?: face.name

    /**
     * Null when the intent has no "address" extra or no listed device has that address.
     */
    internal fun getTarget(): GBDevice? = getDevices().firstOrNull { it.address == intent.getStringExtra("address") }

    /**
     * Rejects unknown formats first, then copies the document into the watchface directory on the
     * IO dispatcher. After that it goes straight to device selection with an empty screen spec.
     */
    internal fun importFile(uri: Uri) {
        val name = VitaBridgeWatchfaces.fileName(this, uri); val format = VitaBridgeWatchfaces.formatOf(name)
        if (format == null) { message(getString(R.string.vb_r2_dev_wf_unsupported_format)); return }
        // Title is the last path segment without its extension. For example, "a/b/Sky.zip" gives
        // "Sky". A name like ".zip" leaves a blank base, so the full name is used.
        val baseName = name.substringAfterLast('/', name).substringBeforeLast('.')
        val title = if (baseName.isBlank()) name else baseName
        lifecycleScope.launch {
            // The package is stored under its content hash, checked and titled by importWatchfaceResult.
            withContext(Dispatchers.IO) { importWatchfaceResult(this@VitaBridgeWatchfaceActivity, format.ext, uri, format, title) }
                .onSuccess { (file, packageTitle, screen) -> render(); chooseDevice(file, screen, packageTitle.ifBlank { title }) }
                .onFailure { e -> if (e is CancellationException) throw e else message(getString(R.string.vb_r2_dev_wf_import_failed, e.message)) }
        }
    }

    /**
     * With a target device it installs directly. Otherwise it needs at least one device and lets
     * the user pick one. Each choice shows why it is incompatible, or whether it is disconnected
     * or ready.
     */
    internal fun chooseDevice(file: File, screenSpec: String, title: String) {
        getTarget()?.let { install(file, screenSpec, title, it); return }
        val devices = getDevices(); if (devices.isEmpty()) { message(getString(R.string.vb_r2_dev_wf_pair_device_first)); return }
        VitaBridgeDialogs.showSingleChoice(this, getString(R.string.vb_r2_dev_wf_choose_install_device), devices.map { device ->
            VitaBridgeDialogs.ChoiceItem(
                VitaBridgeWatchfaceActivityMapper(this, 2)(device) as String,
                VitaBridgeWatchfaces.compatibility(device, file.extension, screenSpec, this)
                    ?: getString(if (!device.isConnected) R.string.vb_devices_disconnected else R.string.vb_r2_dev_wf_ready_to_install)
            )
        }, onSelect = VitaBridgeWatchfaceActivityItemSelector(this, file, screenSpec, title, devices, 0))
    }

    /**
     * Checks run in order and stop at the first failure: format/screen compatibility, then
     * connection. For supported devices, an already-installed copy stops the install, and a
     * same-titled face asks for confirmation. Only then does the installer open.
     */
    internal fun install(file: File, screenSpec: String, title: String, device: GBDevice) {
        VitaBridgeWatchfaces.compatibility(device, file.extension, screenSpec, this)?.let { message(it); return }
        if (!device.isConnected) { message(getString(R.string.vb_r2_dev_wf_connect_before_install, device.aliasOrName)); return }
        fun open() {
            // The installer gets a library URI with a read-permission grant and the target device
            // as the "device" extra.
            startActivity(Intent(this, FwAppInstallerActivity::class.java).apply {
                data = VitaBridgeWatchfaces.libraryUri(this@VitaBridgeWatchfaceActivity, file)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra("device", device)
            })
        }
        if (VitaBridgeWatchfaces.supports(device)) {
            // Compares package names from the device snapshot with this file's name, as
            // installedDevices does.
            if (installedDevices(file).contains(device)) {
                message(getString(R.string.vb_r2_dev_wf_already_installed))
                return
            }
            // Warn before installing a second face with the same title
            if (VitaBridgeWatchfaces.snapshot(this, device.address)?.faces.orEmpty().any { deviceTitle(device, it) == title }) {
                VitaBridgeDialogs.showConfirm(this, getString(R.string.vb_r2_dev_wf_duplicate_title), getString(R.string.vb_r2_dev_wf_duplicate_message), getString(R.string.vb_r2_dev_wf_continue_install)) { open() }
                return
            }
        }
        // Reached directly for devices that VitaBridgeWatchfaces does not support.
        open()
    }

    /**
     * Only supported devices with a snapshot can match. A face matches when its recorded package
     * name equals the file name exactly.
     */
    private fun installedDevices(file: File): List<GBDevice> = getDevices().filter { device ->
        VitaBridgeWatchfaces.supports(device) && VitaBridgeWatchfaces.snapshot(this, device.address)
            ?.faces.orEmpty().any { VitaBridgeWatchfaces.packageName(this, device.address, it.id) == file.name }
    }

    /**
     * Every user-facing message goes through here. It becomes lastError, arms a refresh as the
     * retry action, and re-renders, so it shows as the Error state card whenever no rows are
     * drawn.
     */
    internal fun message(lastError: String) {
        this.lastError = lastError
        lastRetry = { refresh() }
        render()
    }

    private fun openDeviceConnection() {
        // Prefers the target device, then the first listed device. With no device at all it opens
        // the device type picker to add one.
        val device = getTarget() ?: getDevices().firstOrNull()
        if (device != null) {
            DeviceSettingsActivity.start(this, device)
        } else {
            startActivity(Intent(this, DiscoveryActivityV2::class.java))
        }
    }

    /**
     * Asks the watch for its app list only when it is connected and idle. Otherwise nothing
     * happens and no message is shown.
     */
    internal fun refresh() { getTarget()?.takeIf { it.isConnected && !it.isBusy }?.let { GBApplication.deviceService(it).onAppInfoReq() } }

    /**
     * Sends one set-current or remove command at a time, keyed by the face id turned into a
     * watchface UUID. A second request while one is pending is refused with a message. A
     * disconnected or busy device is refused too.
     */
    internal fun requestChange(device: GBDevice, change: Change) {
        if (device.isConnected && !device.isBusy) {
            if (pendingChange != null) {
                message(getString(R.string.vb_r2_dev_wf_pending_op))
                return
            }
            pendingChange = change
            val service = GBApplication.deviceService(device)
            val uuid = HuaweiWatchfaceManager.toWatchfaceUUID(change.id)
            if (change.remove) {
                service.onAppDelete(uuid)
            } else {
                service.onAppStart(uuid, true)
            }
            // Give up waiting for the device's answer after 15 s
            page.pois.postDelayed({
                if (pendingChange === change) {
                    pendingChange = null
                    refresh()
                }
            }, 15000L)
            return
        }
        message(getString(R.string.vb_r2_dev_wf_wait_connected_idle))
    }

    /**
     * Clears the error first, so the rebuild that follows does not show the Error card again. The
     * stored action runs once, with refresh as the default.
     */
    private fun retryLastAction() {
        lastError = null
        val retry = lastRetry
        lastRetry = null
        if (retry != null) retry() else refresh()
        render()
    }

    // Rejects archives whose entries, alone or together, exceed 64 MiB
    @Throws(IOException::class)
    fun validateZipContainer(file: File) {
        // Sizes come from the zip central directory. An entry of unknown size (-1) fails the range
        // check as well as one over 64 MiB. The running total is checked after each entry.
        ZipFile(file).use { zip ->
            var total = 0L
            for (entry in zip.entries().asSequence()) {
                val size = entry.size
                require(size in 0L..64L * 1024 * 1024) { getString(R.string.vb_r2_dev_wf_unzip_too_large) }
                total += entry.size
                require(total <= 64L * 1024 * 1024) { getString(R.string.vb_r2_dev_wf_unzip_too_large) }
            }
        }
    }

    companion object {
        /**
         * Stores the edited name and note of a face (the "name" and "note" values, trimmed) in the
         * "vitabridge_watchfaces" preferences, then re-renders.
         */
        @JvmStatic fun editSave(activity: VitaBridgeWatchfaceActivity, device: GBDevice, face: Face, values: List<Pair<String, String>>) {
            val edited = values.toMap()
            activity.getSharedPreferences("vitabridge_watchfaces", 0)
                .edit()
                .putString("name:${device.address}:${face.id}", edited["name"].orEmpty().trim())
                .putString("note:${device.address}:${face.id}", edited["note"].orEmpty().trim())
                .apply()
            activity.render()
        }

        /**
         * Maps device state to the lamp inputs. An established but not yet initialized connection
         * counts as connecting, as does authenticating. Both reconnect-wait states count as
         * waiting.
         */
        @JvmStatic fun deviceLampDecision(device: GBDevice): LampDecision {
            val connecting = device.isConnecting || device.isInitializing ||
                device.state == State.CONNECTED || device.state == State.AUTHENTICATING
            val waiting = device.state == State.WAITING_FOR_RECONNECT || device.state == State.WAITING_FOR_SCAN
            return LampDecision.resolveWearable(device.isBusy, device.isInitialized, connecting, waiting)
        }

        /**
         * Lists the known devices that have a watchface profile. Each call filters the device
         * manager's current list again, so results follow pairing changes.
         */
        @JvmStatic fun getDevices(): ArrayList<GBDevice> =
            GBApplication.app().deviceManager.devices.filterTo(arrayListOf()) { VitaBridgeWatchfaces.deviceProfile(null, it) != null }
    }
}

/**
 * A set-current (remove false) or remove request for the face id; removeAfterSwitch names a face
 * to remove once the watch has switched to this one.
 */
data class Change(val id: String, val remove: Boolean, val removeAfterSwitch: String?)
