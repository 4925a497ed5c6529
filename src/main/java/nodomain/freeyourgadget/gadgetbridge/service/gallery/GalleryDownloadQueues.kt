/*
 * Downloads of gallery files to the phone, one queue per device: files are fetched one after the
 * other (the ORIGINAL variant) into the app's pictures folder under the device's name, with the
 * current file's progress in [GalleryDownloadQueue.state]. A file already there with its full
 * size counts as downloaded.
 */
package nodomain.freeyourgadget.gadgetbridge.service.gallery

import android.content.Context
import android.os.Environment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import org.slf4j.LoggerFactory

object GalleryDownloadQueues {
    private val queues = HashMap<String, GalleryDownloadQueue>()

    /** The queue of [device], or null when [source] is not its registered gallery source. */
    @Synchronized
    fun get(device: GBDevice, source: GallerySource): GalleryDownloadQueue? {
        if (GallerySourceRegistry.get(device.address) !== source) return null
        val queue = queues[device.address]?.takeIf { it.source === source }
        return queue ?: GalleryDownloadQueue(GBApplication.getContext(), device, source).also { queues[device.address] = it }
    }
}

class GalleryDownloadQueue(context: Context, device: GBDevice, val source: GallerySource) {
    /** Downloaded ids, the queued files, the file being fetched and its progress in percent. */
    data class Progress(
        val downloaded: Set<String> = emptySet(),
        val queued: List<MediaFile> = emptyList(),
        val current: String? = null,
        val progress: Int = 0,
    )

    private val folder = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), device.aliasOrName ?: device.address)
    private val _state = MutableStateFlow(Progress())
    val state: StateFlow<Progress> = _state
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var worker: Job? = null
    private var currentJob: Job? = null

    fun target(file: MediaFile) = File(folder, file.name)

    /** Queues the files not queued or downloaded yet; returns how many were queued. */
    @Synchronized
    fun enqueue(files: List<MediaFile>): Int {
        val state = _state.value
        val present = files.filter { target(it).length() == it.size }.map { it.id }
        val added = files.filter { it.id !in state.downloaded && it.id !in present && state.queued.none { q -> q.id == it.id } }
        _state.update { it.copy(downloaded = it.downloaded + present, queued = it.queued + added) }
        if (worker?.isActive != true) worker = scope.launch { work() }
        return added.size
    }

    /** Drops a queued file, or stops fetching it. */
    @Synchronized
    fun cancel(id: String) {
        _state.update { it.copy(queued = it.queued.filterNot { f -> f.id == id }) }
        if (_state.value.current == id) currentJob?.cancel()
    }

    private suspend fun work() {
        while (true) {
            val file = synchronized(this) {
                _state.value.queued.firstOrNull()?.also { f ->
                    _state.update { it.copy(queued = it.queued.drop(1), current = f.id, progress = 0) }
                } ?: run { worker = null; null }
            } ?: break
            val job = scope.launch { download(file) }
            currentJob = job
            job.join()
            _state.update { it.copy(current = null, progress = 0, downloaded = if (target(file).length() == file.size) it.downloaded + file.id else it.downloaded) }
        }
    }

    private suspend fun CoroutineScope.download(file: MediaFile) {
        folder.mkdirs()
        val part = File(folder, file.name + ".part")
        try {
            source.open(file, Variant.ORIGINAL, 0L, -1L).use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        _state.update { it.copy(progress = if (file.size > 0) (done * 100 / file.size).toInt() else 0) }
                    }
                }
            }
            if (part.length() == file.size) part.renameTo(target(file)) else LOG.warn("Got {} of {} bytes of {}", part.length(), file.size, file.name)
        } catch (e: Exception) {
            LOG.warn("Download of {} failed", file.name, e)
        } finally {
            part.delete()
        }
    }

    private companion object {
        val LOG = LoggerFactory.getLogger(GalleryDownloadQueue::class.java)
    }
}
