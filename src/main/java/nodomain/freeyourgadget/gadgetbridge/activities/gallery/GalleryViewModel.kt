/*
 * The state of the gallery screen for one device: the files listed so far under the chosen
 * filter (paged in from the device's gallery source), the selection, the downloads of the
 * device's download queue, a running favorite or delete action and its errors. The source is
 * acquired while the screen is shown (start) and released when it is hidden (onHidden).
 */
package nodomain.freeyourgadget.gadgetbridge.activities.gallery

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil3.ImageLoader
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryActionException
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryDownloadQueue
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryDownloadQueues
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryFilter
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryImageFetcher
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryPreviewCaches
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GallerySource
import nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaFile

/**
 * _state is the one source the screen reads. The shared download queue's progress is merged into
 * it, and files are paged in by the cursor in after. Favorite and delete results are written back
 * into it, and their errors are sent separately as actionErrors.
 */
class GalleryViewModel(context: Context, val device: GBDevice, val source: GallerySource) : ViewModel() {
    enum class Action { FAVORITE, DELETE }

    enum class DownloadStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED }

    data class ActionError(val action: Action, val message: String?)

    data class State(
        val filter: GalleryFilter = GalleryFilter.ALL,
        val files: List<MediaFile> = emptyList(),
        /** How many files are known: the listed ones, plus one while more may follow. */
        val total: Int = 0,
        val complete: Boolean = false,
        val selected: Set<String> = emptySet(),
        val downloaded: Set<String> = emptySet(),
        val downloads: GalleryDownloadQueue.Progress = GalleryDownloadQueue.Progress(),
        val loading: Boolean = false,
        val error: String? = null,
        val action: Action? = null,
        val acquired: Boolean = false,
    ) {
        /**
         * Order matters: a downloaded file reads DOWNLOADED even if it is also current or queued,
         * and current wins over queued.
         */
        fun downloadStatus(id: String): DownloadStatus = when {
            id in downloaded -> DownloadStatus.DOWNLOADED
            id == downloads.current -> DownloadStatus.DOWNLOADING
            downloads.queued.any { it.id == id } -> DownloadStatus.QUEUED
            else -> DownloadStatus.NONE
        }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    /**
     * With no replay, an error emitted while nothing collects is dropped. The extra buffer lets
     * emit go on without waiting on slow collectors.
     */
    private val _actionErrors = MutableSharedFlow<ActionError>(extraBufferCapacity = 4)
    val actionErrors: SharedFlow<ActionError> = _actionErrors

    /**
     * Thumbnails and previews of GalleryImage requests are fetched through this device's source.
     */
    val imageLoader: ImageLoader = ImageLoader.Builder(context)
        .components { add(GalleryImageFetcher.Factory(device, source)) }
        .build()

    /**
     * The cursor the last page returned. null means the next listPage starts from the first page.
     */
    private var after: String? = null
    private var loadJob: Job? = null

    init {
        // Download state is merged only when a queue exists for this device and source. The
        // collection runs as long as the view model does.
        GalleryDownloadQueues.get(device, source)?.let { queue ->
            viewModelScope.launch {
                // The downloaded set is taken from the queue's progress and replaces the state's
                // own set.
                queue.state.collect { progress -> _state.update { it.copy(downloads = progress, downloaded = progress.downloaded) } }
            }
        }
    }

    /** Takes the source and lists the first page if nothing is listed yet. */
    suspend fun start() {
        if (!_state.value.acquired) {
            try {
                source.acquire()
            } catch (e: IOException) {
                _state.update { it.copy(error = e.message ?: e.toString()) }
                return
            }
            _state.update { it.copy(acquired = true, error = null) }
        }
        // Loads the first page only on a fresh listing. Coming back to the screen keeps the files
        // already listed.
        if (_state.value.files.isEmpty() && !_state.value.complete) loadMore()
    }

    fun onHidden() {
        if (_state.value.acquired) {
            // Cleared before release so a loadMore from here on refuses to list.
            _state.update { it.copy(acquired = false) }
            source.release()
        }
    }

    fun setFilter(filter: GalleryFilter) {
        // The new State below resets loading to false, so the cancelled job does not block the
        // loadMore that follows.
        loadJob?.cancel()
        after = null
        // Files, total, completion, selection and error start over, while the download progress,
        // the downloaded set and the acquired flag carry over.
        _state.update { State(filter = filter, selected = emptySet(), downloaded = it.downloaded, downloads = it.downloads, acquired = it.acquired) }
        loadMore()
    }

    /** Lists the next page, unless one is loading or all are listed. */
    fun loadMore() {
        val current = _state.value
        // Checked against a snapshot, so two quick calls start only one load: the first sets
        // loading before returning.
        if (current.loading || current.complete || !current.acquired) return
        _state.update { it.copy(loading = true, error = null) }
        loadJob = viewModelScope.launch {
            try {
                // Uses the filter from the snapshot taken when loadMore was called.
                val page = source.listPage(current.filter, after)
                after = page.after
                _state.update {
                    // Drops page entries whose id is already listed. For example, listed [a, b]
                    // and page [b, c] give [a, b, c].
                    val files = it.files + page.files.filter { f -> it.files.none { old -> old.id == f.id } }
                    // For example, 3 files with a non-null page.after give total 4 and complete
                    // false. A null page.after gives total 3 and complete true.
                    it.copy(files = files, total = files.size + if (page.after == null) 0 else 1, complete = page.after == null, loading = false)
                }
            } catch (e: IOException) {
                // Clearing loading lets a later loadMore retry with the same cursor, since after
                // was not changed.
                _state.update { it.copy(loading = false, error = e.message ?: e.toString()) }
            }
        }
    }

    suspend fun clearCache() {
        // The disk cache is cleared off the main thread, then the loader's memory cache, so
        // already-loaded thumbnails are fetched again.
        withContext(Dispatchers.IO) { GalleryPreviewCaches.clearCache(device) }
        imageLoader.memoryCache?.clear()
    }

    fun toggleSelect(file: MediaFile) = _state.update {
        it.copy(selected = if (file.id in it.selected) it.selected - file.id else it.selected + file.id)
    }

    fun clearSelection() = _state.update { it.copy(selected = emptySet()) }

    fun selectedFiles(): List<MediaFile> = _state.value.let { s -> s.files.filter { it.id in s.selected } }

    fun cancelDownload(id: String) {
        GalleryDownloadQueues.get(device, source)?.cancel(id)
    }

    fun favoriteSelected(favorite: Boolean) {
        // The selection is read when the call is made, not when the action finishes.
        val files = selectedFiles()
        runAction(Action.FAVORITE, files, { source.setFavorite(it, favorite) }) { done ->
            if (done.isNotEmpty()) _state.update { s ->
                val ids = done.map { it.id }.toSet()
                // Only files that the source reports as done get the new favorite flag.
                s.copy(files = s.files.map { if (it.id in ids) it.copy(favorite = favorite) else it })
            }
        }
    }

    fun deleteFiles(files: List<MediaFile>) {
        runAction(Action.DELETE, files, { source.delete(it) }) { done ->
            if (done.isNotEmpty()) {
                GalleryPreviewCaches.remove(device, source, done)
                val ids = done.map { it.id }.toSet()
                // For example, a total of 10 with 2 files deleted gives 8. The deleted ids also
                // leave the selection.
                _state.update { s -> s.copy(files = s.files.filterNot { it.id in ids }, total = s.total - ids.size, selected = s.selected - ids) }
            }
        }
    }

    /** Runs a favorite or delete action on [files] and applies [applied] to the files it reached. */
    private fun runAction(action: Action, files: List<MediaFile>, perform: suspend (List<MediaFile>) -> Unit, applied: (List<MediaFile>) -> Unit) {
        // With no files, no action state is set and nothing runs.
        if (files.isEmpty()) return
        _state.update { it.copy(action = action) }
        viewModelScope.launch {
            try {
                perform(files)
                applied(files)
            } catch (e: GalleryActionException) {
                // A partial failure applies the change to the files the source reached, then
                // reports the error.
                applied(e.applied)
                _actionErrors.emit(ActionError(action, e.message))
            } catch (e: IOException) {
                _actionErrors.emit(ActionError(action, e.message))
            } finally {
                // Runs on success and on both caught failures, and clears the whole selection,
                // including files that were not part of the action.
                _state.update { it.copy(action = null, selected = emptySet()) }
            }
        }
    }
}
