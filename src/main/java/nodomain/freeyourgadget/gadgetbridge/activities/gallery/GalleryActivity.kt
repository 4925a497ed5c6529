/*
 * Shows a connected device's media files as a grid grouped by day, driven by a view model whose
 * state flow is collected while the screen is started. onCreate reads the device from the intent
 * and closes if no gallery source is registered for it. It then builds the grid, the filter chips
 * and one state collector that compares each new state with what the adapters last saw and
 * notifies only the rows that changed. onStart waits for the WiFi session, then starts the view
 * model and pages in more files whenever the last visible row nears the end. Selected files are
 * handled through an action mode (favorite, download, delete), and downloads go to a per-device
 * queue. A local device-changed broadcast closes the screen once the registry no longer returns
 * the view model's source.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.gallery

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.time.Instant
import java.time.ZoneId
import java.util.EnumMap
import kotlin.math.max
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.getDevice
import nodomain.freeyourgadget.gadgetbridge.activities.wifi.WifiSessionScreen
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryCapability
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryDownloadQueues
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryFilter
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GallerySourceRegistry
import nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaFile
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.vitabridge.databinding.ActivityGalleryBinding
import nodomain.freeyourgadget.vitabridge.databinding.DialogProgressBinding
import org.slf4j.LoggerFactory
import kotlinx.coroutines.launch

class GalleryActivity : AbstractGBActivity(), MenuProvider {
    private lateinit var device: GBDevice
    private lateinit var sessionScreen: WifiSessionScreen
    private lateinit var binding: ActivityGalleryBinding

    /**
     * The factory reads device lazily, so the view model must not be touched before device is
     * assigned in onCreate; isSourceRegistered is its first use.
     */
    private val viewModel by viewModels<GalleryViewModel> {
        GalleryViewModelFactory(
            context = applicationContext,
            activity = this,
            device = device,
        )
    }

    private lateinit var adapter: GalleryAdapter
    private val footerAdapter = GalleryFooterAdapter()
    /**
     * Holds only the filters the source's capabilities allow, each mapped to its generated chip
     * view ID, so checked IDs can be turned back into filters.
     */
    private val filterChipIds = EnumMap<GalleryFilter, Int>(GalleryFilter::class.java)
    private var errorSnackbar: Snackbar? = null
    private var deleteDialog: AlertDialog? = null
    private var actionDialog: AlertDialog? = null
    private var actionMode: ActionMode? = null
    private val actionModeCallback = ActionModeCallback()
    /**
     * First is whether any selected file is a favorite, second whether any is not. It stays null
     * until something is selected and decides which favorite actions the action mode shows.
     */
    private var selectionFavorites: Pair<Boolean, Boolean>? = null
    /**
     * Mirrors onStart/onStop, so posted or delayed load-more checks do nothing while the screen is
     * hidden.
     */
    private var started = false
    /**
     * The last seen state.acquired, kept so the full rebind below runs only when it turns from
     * false to true.
     */
    private var acquired = false
    /**
     * Once the listing is complete the loaded list size is exact; before that the state's total is
     * passed to the viewer instead.
     */
    private val totalCount get() = if (viewModel.state.value.complete) viewModel.state.value.files.size else viewModel.state.value.total

    /**
     * Posted after each list commit, so it may run after onStop; the started check stops paging
     * then.
     */
    private val loadMoreRunnable = Runnable {
        if (started) {
            loadMoreIfNearEnd()
        }
    }

    /**
     * Files from the download request that is waiting on the permission dialog. The field is
     * cleared on every result, so after a denial those files are dropped.
     */
    private var filesWaitingForPermission: List<MediaFile>? = null
    private val storagePermissionLauncher = registerForActivityResult(RequestPermission()) { granted ->
        val waiting = filesWaitingForPermission
        filesWaitingForPermission = null
        if (!granted) {
            LOG.warn("The storage permission is not granted")
            GB.toast(this, getString(R.string.gallery_download_error_storage_permission), Toast.LENGTH_LONG, 3, null)
            return@registerForActivityResult
        }
        if (waiting != null) download(waiting)
    }

    private val deviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reacts to any device change by checking that the registry still returns the same
            // source object the view model holds.
            if (!isSourceRegistered()) {
                finishNotConnected()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning right after finish keeps the rest of onCreate from touching the unset device
        // and binding.
        val gbDevice = intent.getDevice()
        if (gbDevice == null) {
            finishNotConnected()
            return
        }
        device = gbDevice
        // The first lookup runs before the view model exists; isSourceRegistered then creates it
        // and compares its source with the registry entry.
        if (GallerySourceRegistry.get(device.mAddress) == null || !isSourceRegistered()) {
            finishNotConnected()
            return
        }
        sessionScreen = WifiSessionScreen(this, device)

        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        addMenuProvider(this)

        // Aims for cells about 120dp wide: a 411dp screen gives 411 / 120 = 3 columns, while a
        // 200dp screen gives 1, which is raised to MIN_SPAN = 2.
        val span = max(MIN_SPAN, resources.configuration.screenWidthDp / APPROX_CELL_DP)
        val layoutManager = GridLayoutManager(this, span)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Headers and the loading footer take a whole row
            override fun getSpanSize(position: Int): Int =
                if (adapter.currentList.getOrNull(position) is GalleryItem.File) 1 else span
        }

        // Thumbnails are sized to one column in pixels, e.g. 1080 px / 3 = 360 px.
        adapter = GalleryAdapter(
            imageLoader = viewModel.imageLoader,
            thumbnailSize = resources.displayMetrics.widthPixels / span,
            onFileClick = ::onFileClick,
            onFileLongClick = ::onFileLongClick,
            onFileDownloadClick = ::onFileDownloadClick,
            onFileDownloadCancelClick = ::onFileDownloadCancelClick,
        )
        binding.galleryGrid.layoutManager = layoutManager
        binding.galleryGrid.adapter = ConcatAdapter(adapter, footerAdapter)
        binding.galleryGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can bring the end closer, so upward ones are ignored.
                if (dy > 0) loadMoreIfNearEnd()
            }
        })

        binding.galleryRetry.setOnClickListener { retry() }

        // Filter chips
        val capabilities = viewModel.source.capabilities
        val filters = buildList {
            add(GalleryFilter.ALL to R.string.gallery_filter_all)
            if (GalleryCapability.FILTER_TYPE in capabilities) {
                add(GalleryFilter.PHOTOS to R.string.gallery_filter_photos)
                add(GalleryFilter.VIDEOS to R.string.gallery_filter_videos)
            }
            if (GalleryCapability.FILTER_FAVORITE in capabilities) {
                add(GalleryFilter.FAVORITES to R.string.gallery_filter_favorites)
            }
        }
        // With only the ALL chip there is nothing to choose, so the row is hidden.
        binding.galleryFiltersScroll.isVisible = filters.size > 1
        binding.galleryFilters.isSingleSelection = true
        // Together with single selection this keeps exactly one chip checked, so a filter can
        // always be found from checkedIds.
        binding.galleryFilters.isSelectionRequired = true
        val inflater = LayoutInflater.from(this)
        filters.forEach { (filter, titleId) ->
            val chip = inflater.inflate(R.layout.layout_chart_chip, binding.galleryFilters, false) as Chip
            chip.id = View.generateViewId()
            filterChipIds[filter] = chip.id
            chip.setText(titleId)
            binding.galleryFilters.addView(chip)
        }
        binding.galleryFilters.setOnCheckedStateChangeListener { _, checkedIds ->
            val filter = filterChipIds.entries.firstOrNull { it.value in checkedIds }?.key ?: return@setOnCheckedStateChangeListener
            // The collector checks the chip of the current filter itself, and this early return
            // stops that programmatic check from setting the filter again.
            if (filter == viewModel.state.value.filter) return@setOnCheckedStateChangeListener
            viewModel.setFilter(filter)
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    // Check the chip of the current filter
                    filterChipIds[state.filter]?.let { binding.galleryFilters.check(it) }

                    val files = state.files
                    val commitCallback = Runnable { binding.galleryGrid.post(loadMoreRunnable) }
                    // The same list instance means nothing to regroup. The load-more check is
                    // still posted, because new items may have arrived through other state fields.
                    if (files === adapter.submittedFiles) {
                        commitCallback.run()
                    } else {
                        adapter.submittedFiles = files
                        // Group the files by day, each group led by a header with its date
                        val zone = ZoneId.systemDefault()
                        // Room for every file plus an estimated one header per four files.
                        val items = ArrayList<GalleryItem>(files.size + files.size / 4 + 1)
                        var start = 0
                        // Groups consecutive runs of files sharing a local date, so it relies on
                        // same-day files being adjacent. Times on Monday, Monday, Sunday give
                        // Header(Mon, [a, b]), a, b, Header(Sun, [c]), c.
                        while (start < files.size) {
                            val date = Instant.ofEpochMilli(files[start].time).atZone(zone).toLocalDate()
                            var end = start + 1
                            while (end < files.size && Instant.ofEpochMilli(files[end].time).atZone(zone).toLocalDate() == date) end++
                            val group = files.subList(start, end)
                            items.add(GalleryItem.Header(date, group.map { it.id }))
                            group.mapTo(items) { GalleryItem.File(it) }
                            start = end
                        }
                        // The callback runs after the diff is applied, so the load-more check sees
                        // the new item count.
                        adapter.submitList(items, commitCallback)
                    }

                    if (state.selected != adapter.selected) {
                        adapter.selected = state.selected
                        // The "selection" payload lets the adapter redraw only the selection
                        // marks, not whole cells.
                        adapter.notifyItemRangeChanged(0, adapter.itemCount, "selection")
                    }

                    // Rebinds only rows whose download status changed, plus the file currently
                    // downloading when the progress value moved.
                    val oldDownloadState = adapter.downloadState
                    if (state.downloaded != oldDownloadState.downloaded || state.downloads != oldDownloadState.downloads) {
                        adapter.downloadState = state
                        val current = state.downloads.current
                        val progressChanged = state.downloads.progress != oldDownloadState.downloads.progress
                        adapter.currentList.forEachIndexed { index, item ->
                            val file = (item as? GalleryItem.File)?.file ?: return@forEachIndexed
                            val id = file.id
                            if (oldDownloadState.downloadStatus(id) != state.downloadStatus(id) || progressChanged && id == current) {
                                adapter.notifyItemChanged(index, "download")
                            }
                        }
                    }

                    // The footer has a single row, so a change in the loading flag is an insert or
                    // remove at position 0.
                    if (footerAdapter.loading != state.loading) {
                        footerAdapter.loading = state.loading
                        if (state.loading) {
                            footerAdapter.notifyItemInserted(0)
                        } else {
                            footerAdapter.notifyItemRemoved(0)
                        }
                    }

                    binding.galleryEmpty.isVisible = state.complete && state.files.isEmpty() && state.error == null
                    // The full-screen error replaces the grid only when no files are loaded; with
                    // files, the error goes into an indefinite snackbar so the grid stays usable.
                    binding.galleryError.isVisible = state.error != null && state.files.isEmpty()
                    binding.galleryErrorText.text = state.error
                    if (state.error != null && state.files.isNotEmpty()) {
                        val snackbar = errorSnackbar
                        // A snackbar that is still showing is updated in place, so repeated errors
                        // do not stack.
                        if (snackbar?.isShownOrQueued == true) {
                            snackbar.setText(state.error)
                        } else {
                            errorSnackbar = Snackbar.make(binding.root, state.error, Snackbar.LENGTH_INDEFINITE)
                                .setAction(getText(R.string.retry)) { retry() }
                                .also { it.show() }
                        }
                    } else {
                        errorSnackbar?.dismiss()
                        errorSnackbar = null
                    }

                    if (state.selected.isEmpty()) {
                        actionMode?.finish()
                    } else {
                        // Looks the selected IDs up in the loaded files, so favorites are judged
                        // only from files present in state.files.
                        val selectedFiles = state.files.filter { it.id in state.selected }
                        val favorites = Pair(selectedFiles.any { it.favorite }, selectedFiles.any { !it.favorite })
                        val changed = favorites != selectionFavorites
                        selectionFavorites = favorites

                        // startSupportActionMode may return null, in which case the title and menu
                        // are left alone until a later state.
                        val mode = actionMode ?: startSupportActionMode(actionModeCallback)?.also { actionMode = it }
                        mode?.apply {
                            title = getString(R.string.number_selected_items, state.selected.size)
                            // The menu is prepared again only when the mix of favorite and
                            // non-favorite files changes, not on every selection change.
                            if (changed) invalidate()
                        }
                    }

                    if (state.action == null) {
                        actionDialog?.dismiss()
                        actionDialog = null
                    } else if (actionDialog == null) {
                        val content = DialogProgressBinding.inflate(layoutInflater, null, false)
                        content.progressText.text = getString(if (state.action == GalleryViewModel.Action.DELETE) R.string.gallery_deleting else R.string.gallery_updating_favorites)
                        actionDialog = MaterialAlertDialogBuilder(this@GalleryActivity)
                            .setView(content.root)
                            .setCancelable(false)
                            .show()
                    }

                    if (state.acquired && !acquired) {
                        // The null payload forces every cell to rebind fully, e.g. to load
                        // thumbnails that could not load before access was acquired.
                        adapter.notifyItemRangeChanged(0, adapter.itemCount, null)
                        loadMoreIfNearEnd()
                    }
                    acquired = state.acquired
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.actionErrors.collect { error ->
                    val message = getString(if (error.action == GalleryViewModel.Action.DELETE) R.string.gallery_delete_error else R.string.gallery_favorite_error, error.message)
                    showSnackbar(message)
                }
            }
        }

        // Registered here and unregistered in onDestroy, so device changes are tracked for the
        // whole life of the activity, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceReceiver, IntentFilter("nodomain.freeyourgadget.gadgetbridge.gbdevice.action.device_changed"))
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_gallery, menu)
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.gallery_clear_cache -> {
                lifecycleScope.launch {
                    // clearCache suspends, and cells are rebound only after it returns, so they
                    // reload without the cleared cache.
                    viewModel.clearCache()
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, null)
                }
                return true
            }
        }
        return false
    }

    override fun onStart() {
        super.onStart()
        started = true
        // Runs on every start. If the session cannot be made ready, the screen closes.
        sessionScreen.runWhenReady(this::onSessionReady, this::finishNotConnected)
    }

    override fun onStop() {
        started = false
        // Resetting acquired lets the next acquired state rebind all rows after a restart.
        acquired = false
        viewModel.onHidden()
        super.onStop()
    }

    override fun onDestroy() {
        actionDialog?.dismiss()
        actionDialog = null
        deleteDialog?.dismiss()
        deleteDialog = null
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceReceiver)
        super.onDestroy()
    }

    /**
     * Compares with equals against the view model's source; a missing registry entry gives null
     * and so false.
     */
    private fun isSourceRegistered(): Boolean = GallerySourceRegistry.get(device.mAddress) == viewModel.source

    private fun showSnackbar(text: String) {
        // While the viewer fragment is shown, the snackbar goes there and sits above its action
        // bar when that bar is visible.
        val viewerView = supportFragmentManager.findFragmentByTag("gallery_viewer")?.view
        val root = viewerView ?: binding.root
        Snackbar.make(root, text, Snackbar.LENGTH_LONG).apply {
            val action = viewerView?.findViewById<View>(R.id.gallery_viewer_actions)
            if (action?.visibility == View.VISIBLE) anchorView = action
        }.show()
    }

    private fun retry() {
        errorSnackbar?.dismiss()
        errorSnackbar = null
        // Unlike onStart, no failure callback is passed, so a failed retry leaves the screen open.
        sessionScreen.runWhenReady(this::onSessionReady, null)
    }

    private fun onSessionReady() {
        lifecycleScope.launch {
            viewModel.start()
            // Paging is checked only if the screen is still started when start() returns.
            if (started) loadMoreIfNearEnd()
        }
    }

    private fun finishNotConnected() {
        GB.toast(this, getString(R.string.device_not_connected), Toast.LENGTH_LONG, 3, null)
        finish()
    }

    private fun loadMoreIfNearEnd() {
        val layoutManager = binding.galleryGrid.layoutManager as GridLayoutManager
        // The adapter count includes headers but not the footer. With 200 items, a last visible
        // position of 155 or more calls loadMore.
        if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - LOAD_MORE_THRESHOLD) viewModel.loadMore()
    }

    private fun onFileClick(file: MediaFile) {
        if (deleteDialog != null) return
        // While the action mode is open, a tap toggles selection like a long press.
        if (actionMode != null) {
            onFileLongClick(file)
        } else {
            GalleryViewerFragment.start(supportFragmentManager, viewModel.device.mAddress, file, totalCount)
        }
    }

    private fun onFileLongClick(file: MediaFile) {
        if (deleteDialog != null) return
        viewModel.toggleSelect(file)
    }

    private fun onFileDownloadClick(file: MediaFile) {
        download(listOf(file))
    }

    private fun onFileDownloadCancelClick(file: MediaFile) {
        viewModel.cancelDownload(file.id)
    }

    private fun download(files: List<MediaFile>) {
        // On Android 9 and lower request the storage permission before downloading
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only the latest request is kept; an earlier one still waiting for the result is
            // replaced.
            filesWaitingForPermission = files
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        val downloadQueue = GalleryDownloadQueues.get(device, viewModel.source)
        if (downloadQueue == null) {
            // A missing queue is treated like a lost connection.
            finishNotConnected()
            return
        }

        // Omit files that are already downloaded
        val downloaded = viewModel.state.value.downloaded
        // If 3 files are requested and 1 is already downloaded, 2 are passed on and the log reads
        // "Downloading 2 of 3".
        val newFiles = files.filterNot { it.id in downloaded }
        LOG.debug("Downloading {} of {} files", newFiles.size, files.size)

        val message = if (newFiles.isEmpty()) {
            // When everything is downloaded already, the count shown is the number requested.
            resources.getQuantityString(R.plurals.gallery_download_already_downloaded, files.size, files.size)
        } else {
            val queued = downloadQueue.enqueue(newFiles)
            // The count shown is what enqueue returns, which may differ from newFiles.size.
            resources.getQuantityString(R.plurals.gallery_download_added, queued, queued)
        }
        showSnackbar(message)
    }

    private fun confirmThenDelete(files: List<MediaFile>) {
        if (files.isEmpty()) return
        // Any earlier confirmation dialog is closed first, so only one is open at a time.
        deleteDialog?.dismiss()
        deleteDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete)
            .setMessage(resources.getQuantityString(R.plurals.gallery_delete_confirm, files.size, files.size))
            .setPositiveButton(R.string.delete) { _, _ -> viewModel.deleteFiles(files) }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { if (deleteDialog === it) deleteDialog = null }
            .show()
    }

    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_gallery_actions, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val favorites = selectionFavorites
            // Favorite is shown while some selected file is not a favorite, or while nothing is
            // known. All favorites gives (true, false), so only unfavorite shows.
            menu.findItem(R.id.gallery_action_favorite).isVisible = favorites?.second != false
            menu.findItem(R.id.gallery_action_unfavorite).isVisible = favorites?.first != false
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.gallery_action_favorite -> viewModel.favoriteSelected(true)
                R.id.gallery_action_unfavorite -> viewModel.favoriteSelected(false)
                // selectedFiles() is read before mode.finish(), which clears the selection through
                // onDestroyActionMode.
                R.id.gallery_action_download -> download(viewModel.selectedFiles())
                R.id.gallery_action_delete -> confirmThenDelete(viewModel.selectedFiles())
                else -> return false
            }
            mode.finish()
            return true
        }

        /**
         * Runs both after an action and when the user closes the mode. Clearing the selection
         * feeds back into state, where an empty selection finds actionMode already null.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            viewModel.clearSelection()
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(GalleryActivity::class.java)
        /**
         * Counted in grid items, headers included, from the last adapter position.
         */
        private const val LOAD_MORE_THRESHOLD = 45
        private const val MIN_SPAN = 2
        private const val APPROX_CELL_DP = 120
    }
}
