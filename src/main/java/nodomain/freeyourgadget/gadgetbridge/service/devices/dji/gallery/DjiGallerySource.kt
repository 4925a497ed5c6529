/*
 * Lists, favorites, deletes and streams media from a DJI camera: DUML requests on the control
 * channel handle the file list and its flags, and the file bytes come over HTTP. Each control
 * operation borrows a channel reference through withChannel, which acquires it on an I/O thread
 * and releases it in a finally block; open takes its own session reference and hands it out with
 * the stream. Listing fills two shared structures, listedRecords (id to raw record) and listing
 * (ids in order), which setFavorite, delete and open then depend on, so a file must be listed
 * before it can be acted on.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji.gallery

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import nodomain.freeyourgadget.gadgetbridge.kaitai.DumlCamera
import nodomain.freeyourgadget.gadgetbridge.kaitai.DumlGeneral
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml.DumlPacket
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml.encodeToBytes
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml.messages.DumlCommand
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi.DjiControlChannel
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi.DjiWifiSession
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryActionException
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryCapability
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryFilter
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryPage
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GallerySource
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryStream
import nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaFile
import nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaType
import nodomain.freeyourgadget.gadgetbridge.service.gallery.Variant
import nodomain.freeyourgadget.gadgetbridge.util.internethelper.InternetHelperHttpClient
import org.slf4j.LoggerFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.random.Random

/**
 * A [GallerySource] for a DJI camera. The file list is transferred with DUML
 * commands over the control channel, the files themselves are downloaded
 * over HTTP from the camera.
 *
 * @param session The active DJI Wi-Fi session.
 */
class DjiGallerySource(private val session: DjiWifiSession) : GallerySource {

    /**
     * SEEK is backed by the offset and length of open, which become an HTTP Range header.
     */
    override val capabilities: EnumSet<GalleryCapability> = EnumSet.of(
        GalleryCapability.FAVORITE,
        GalleryCapability.DELETE,
        GalleryCapability.FILTER_TYPE,
        GalleryCapability.FILTER_FAVORITE,
        GalleryCapability.SEEK,
    )

    // Takes a channel reference, which is given back by release()
    override suspend fun acquire() {
        // The returned channel is dropped; this reference is balanced by one release() call,
        // because every operation still takes and gives back its own reference.
        acquireChannel()
    }

    override suspend fun setFavorite(files: List<MediaFile>, favorite: Boolean) {
        // Files whose ids are not in listedRecords are dropped silently by mapNotNull, so a chunk
        // of only unknown files still sends a request with no records.
        withChannel { channel ->
            forEachChunk(files) { chunk ->
                val records = chunk.mapNotNull { listedRecords[it.id] }
                // Unlike the list and delete requests, this one is sent with a first argument of
                // 2; any reply status other than 0 stops the remaining chunks.
                channel.request(2, DjiFileList.STAR_FLAG_SET_CMD, DjiFileList.starFlagRequest(records, favorite))
                    .checkStatus()
            }
        }
    }

    override suspend fun delete(files: List<MediaFile>) {
        withChannel { channel ->
            forEachChunk(files) { chunk ->
                val records = chunk.mapNotNull { listedRecords[it.id] }
                // Records leave listedRecords only after the camera accepted the chunk, so a
                // failed chunk keeps its files openable and selectable.
                channel.request(0, 0x26, DjiFileList.deleteRequest(records)).checkStatus()
                // The ids stay in listing, which is what lets fetchListPage find the closest
                // surviving file before a deleted cursor.
                chunk.forEach { listedRecords.remove(it.id) }
            }
        }
    }

    // Listed records, used to convert between the MediaFiles used by the
    // interface and the raw records accepted by the DUML commands and by the
    // HTTP file server.
    private val listedRecords = ConcurrentHashMap<String, DjiFileList.Record>()

    // The ids of the listed files, in listing order
    private val listing = mutableListOf<String>()

    /**
     * Held for a whole listPage call, so cursor replacement, listing.clear() and appends never
     * interleave between two listings.
     */
    private val listMutex = Mutex()

    /**
     * Starts at a random 16-bit value; each listing increments it and masks to 16 bits, so 0xffff
     * becomes 0x10000 and then 0.
     */
    private val transferId = AtomicInteger(Random.nextInt(0x10000))

    private val requestCounter = AtomicLong(0)

    override suspend fun listPage(filter: GalleryFilter, after: String?): GalleryPage = listMutex.withLock {
        withChannel { channel ->
            val page = fetchListPage(channel, filter, after)

            page
        }
    }

    /**
     * List a page of files after the cursor [after]. A cursor whose file is
     * no longer listed is replaced with the closest listed file before it.
     */
    private suspend fun fetchListPage(
        channel: DjiControlChannel,
        filter: GalleryFilter,
        after: String?,
    ): GalleryPage {
        // The cursor is the hexadecimal file id of the last file of the previous page
        val validCursor = if (after != null && !listedRecords.containsKey(after)) {
            // Example: listing is [a, b, c] and c was deleted; lastIndexOf gives 2, subList(0, 2)
            // is [a, b], and b is still listed, so b becomes the cursor.
            val indexOf = listing.lastIndexOf(after)
            val replacement = if (indexOf > 0) {
                listing.subList(0, indexOf).lastOrNull { listedRecords.containsKey(it) }
            } else {
                // A cursor at index 0 or not in listing at all (index -1) has no earlier file, so
                // listing restarts from the beginning.
                null
            }
            LOG.debug("The cursor {} is deleted, using {}", after, replacement)
            replacement
        } else {
            after
        }

        // Without a cursor the listing starts over
        if (validCursor == null) {
            // listing is rebuilt on every restart, while listedRecords keeps its entries so open
            // still works for files from earlier pages.
            listing.clear()
        }

        // Cursors are lowercase hex ids (see fileCode below), so "1a" resumes at file id 26;
        // without a cursor the request starts at 1.
        val fileId = validCursor?.toLong(16) ?: 1L
        // Collect the fragments of the file list transfer
        val transferId = transferId.incrementAndGet() and 0xffff
        val data = FileTransferFragments(transferId)
        val transferComplete = CompletableDeferred<Unit>()
        // Registered before the request is sent, so fragments arriving as soon as the reply are
        // not lost; accept decides when the transfer counts as complete.
        val requestListener: (DumlPacket) -> Unit = { packet ->
            if (data.accept(packet)) {
                transferComplete.complete(Unit)
            }
        }
        LOG.debug("Listing {} after {}, transfer {}", filter, validCursor, transferId)
        channel.requestListeners.add(requestListener)
        val complete: Boolean
        try {
            val request = DjiFileList.listRequest(transferId, fileId, filter)
            val fileFileListResponse = channel.request(0, 0x26, request, 3, 600L)
            fileFileListResponse.checkStatus()

            // After the reply, fragments get 10 seconds in total; a timeout sets complete to false
            // rather than throwing.
            complete = withTimeoutOrNull(10000) {
                transferComplete.await()
            } != null
        } catch (e: Throwable) {
            // Acknowledge the transfer even when cancelled
            withContext(NonCancellable) {
                sendTransferAck(channel, transferId)
            }
            channel.requestListeners.remove(requestListener)
            throw e
        }
        // The ack is sent before completeness is checked, so an incomplete transfer is
        // acknowledged too.
        withContext(NonCancellable) {
            sendTransferAck(channel, transferId)
        }
        channel.requestListeners.remove(requestListener)

        if (!complete) {
            throw IOException("The camera did not send the complete file list")
        }

        val content = synchronized(data) {
            // Join the fragments in order; a gap means a fragment was lost
            val messageParts = ByteArrayOutputStream()
            var expected = 0L
            // The keys must come out as 0, 1, 2 and so on; keys 0, 1, 3 fail at expected 2, and an
            // empty map yields no content.
            for ((seq, part) in data.fragments) {
                if (seq != expected) {
                    throw IOException("Fragment $expected of transfer ${data.transferId} is missing")
                }
                messageParts.write(part)
                expected++
            }

            messageParts.toByteArray()
        }

        val records = mutableListOf<DjiFileList.Record>()
        try {
            val buffer = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN)
            var offset = 8
            // Layout: a little-endian record count at offset 0, records from offset 8, each
            // advancing by the length parseRecord returns.
            val recordCount = buffer.getInt(0)
            for (recordNumber in 0 until recordCount) {
                val (record, length) = DjiFileList.parseRecord(content, buffer, offset)
                    ?: throw IOException("Bad record $recordNumber at $offset")
                records.add(record)
                offset += length
            }
        } catch (e: IndexOutOfBoundsException) {
            // Running past the end of the buffer while reading the count or a record is reported
            // as a truncated list.
            throw IOException("Truncated file list", e)
        }
        LOG.debug("Received ${records.size} records in transfer $transferId")
        records.forEach { LOG.debug("Received record $it") }

        // A page after a cursor starts with the cursor file itself, which was already listed
        val filesList = records.filterIndexed { index, record ->
            index != 0 || validCursor == null || record.fileId != fileId
        }

        val filesListed = filesList.map { record ->
            val fileCode = record.fileId.toString(16)
            val name = record.name
            val type = if (record.video) MediaType.VIDEO else MediaType.PHOTO
            val fileSize = record.size
            // The date and time in the file name are preferred over the FAT timestamp
            val captureMillis =
                DjiFileList.NAME_TIME.find(name)?.groupValues?.get(1)?.let {
                    try {
                        LocalDateTime.parse(it, DjiFileList.NAME_TIME_FORMAT)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    } catch (_: DateTimeException) {
                        // Invalid date in the name
                        null
                    }
                } ?: run {
                    val fatTime = record.fatTime
                    // FAT layout: bits 25-31 years since 1980, 21-24 month, 16-20 day, 11-15 hour,
                    // 5-10 minute, 0-4 two-second units; year field 45, month 3, day 14, hour 10,
                    // minute 30 and seconds field 21 give 2025-03-14 10:30:42.
                    val minute = ((fatTime shr 5) and 0x3fL).toInt()
                    val second = ((fatTime and 0x1fL) * 2).toInt()
                    val year = ((fatTime shr 25) and 0x7fL).toInt() + 1980
                    val month = ((fatTime shr 21) and 0xfL).toInt()
                    val day = ((fatTime shr 16) and 0x1fL).toInt()
                    val hour = ((fatTime shr 11) and 0x1fL).toInt()
                    try {
                        // Fields such as month 0 or day 31 in April throw DateTimeException,
                        // giving a capture time of 0.
                        LocalDateTime.of(year, month, day, hour, minute, second)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    } catch (_: DateTimeException) {
                        // Invalid FAT date
                        0L
                    }
                }
            val duration = record.durationS
            val favorite = record.favorite

            val file = MediaFile(
                fileCode,
                name,
                type,
                fileSize,
                captureMillis,
                duration,
                favorite,
            )
            // Re-listing the same id replaces its record, so setFavorite, delete and open use the
            // newest listing.
            listedRecords[fileCode] = record
            listing.add(fileCode)

            file
        }

        // A full page means that more files may follow
        val fullPage = records.size >= 45 && filesListed.isNotEmpty()

        val afterS = if (fullPage) {
            filesListed.last().id
        } else {
            null
        }

        return GalleryPage(
            afterS,
            filesListed,
        )
    }

    override fun open(file: MediaFile, variant: Variant, offset: Long, length: Long): GalleryStream {
        // The lookup comes first, so an unlisted file fails even for a zero length, and a zero
        // length takes no session reference.
        val record = listedRecords[file.id] ?: throw IOException("Unknown file ${file.id}")
        if (length == 0L) {
            return GalleryStream(ByteArrayInputStream(ByteArray(0)), 0L)
        }

        val suffix = when (variant) {
            Variant.THUMBNAIL -> "${record.thumbnailPath}.scr"
            Variant.PREVIEW -> if (record.video) "${record.path}.lrf" else "${record.thumbnailPath}.scr"
            // The extension is taken from the name and lowercased, so "DJI_0001.MP4" requests path
            // + ".mp4"; a name without a dot uses the whole name as the extension.
            Variant.ORIGINAL -> "${record.path}.${record.name.substringAfterLast('.', record.name).lowercase()}"
        }
        // Request a byte range only when an offset or a length is given
        val headers = if (offset <= 0 && length <= 0) {
            emptyMap()
        } else {
            // Offset 100 and length 50 give "bytes=100-149"; offset 100 without a length gives the
            // open-ended "bytes=100-".
            mapOf("Range" to "bytes=$offset-" + (if (length <= 0) "" else (offset + length - 1)))
        }
        // The null check and addRef happen under refLock together, so the reference is only taken
        // while a connection exists.
        val openedSession = synchronized(session.refLock) {
            // Take a reference so the session stays open while the stream is read
            session.connection?.also { session.addRef() }
        }
        if (openedSession == null) {
            throw IOException("The Wi-Fi session is not open")
        }
        try {
            val networkId = session.wifiConnection?.networkRequestId
                ?: throw IOException("The Wi-Fi network is not available")
            val response = InternetHelperHttpClient
                .get("http://${session.address}/v2?storage=0&path=$suffix", networkId, headers)
            // A ranged request must get 206; a server answering 200 with the whole file is
            // rejected rather than returning the wrong bytes.
            val expectedStatus = if (headers.isEmpty()) 200 else 206
            if (response.status != expectedStatus) {
                response.close()
                throw IOException("HTTP status ${response.status} for $suffix")
            }
            // -1 when neither header gives a usable length.
            val streamLength = response.headers.contentLength()
            return SessionInputStream(response, streamLength).also {
                LOG.debug("Receiving {} bytes of {} from {}", it.length, suffix, offset)
            }
        } catch (e: Exception) {
            // Release the reference taken above on failure
            session.release()
            throw e
        }
    }

    /**
     * Balances the reference taken by acquire().
     */
    override fun release() {
        session.release()
    }

    /**
     * Acquire a reference to the control channel of the session on an I/O
     * thread; it is given back with [DjiWifiSession.release].
     */
    private suspend fun acquireChannel(): DjiControlChannel = suspendCancellableCoroutine { continuation ->
        Dispatchers.IO.asExecutor().execute {
            try {
                val channel = session.acquire()
                // If the caller was cancelled meanwhile, the reference is given back here
                continuation.resume(channel) { session.release() }
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * Run an operation over an acquired control channel, releasing it afterwards.
     */
    private suspend fun <T> withChannel(
        operation: suspend (DjiControlChannel) -> T,
    ): T {
        // If acquiring fails, nothing was taken and the finally block is not reached; once
        // acquired, release runs even on exception or cancellation.
        val channel = acquireChannel()
        try {
            return operation(channel)
        } finally {
            session.release()
        }
    }

    /**
     * Apply [action] to [files] in chunks of 45. When a chunk fails after
     * others succeeded, the files done so far are reported in a
     * [GalleryActionException].
     */
    private suspend fun forEachChunk(
        files: List<MediaFile>,
        action: suspend (List<MediaFile>) -> Unit,
    ) {
        // Example: 100 files make chunks of 45, 45 and 10; an IOException in the second chunk
        // reports the first 45 files, one in the first chunk is rethrown unchanged.
        val applied = ArrayList<MediaFile>()
        for (chunk in files.chunked(45)) {
            try {
                action(chunk)
            } catch (e: IOException) {
                if (applied.isEmpty()) {
                    throw e
                }
                throw GalleryActionException(applied, "Applied to ${applied.size} of ${files.size} files: ${e.message}", e)
            }
            applied.addAll(chunk)
        }
    }

    /**
     * Acknowledge the file list transfer; a missing reply is only logged.
     */
    private suspend fun sendTransferAck(
        channel: DjiControlChannel,
        transferId: Int,
    ) {
        // Both callers run this inside NonCancellable, so the ack is attempted even after the
        // listing was cancelled.
        try {
            val ack = DumlGeneral.FileTransferAck(null)
            ack.setMagic(0x4a)
            ack.setMsgType(4)
            ack.setLengthFlags(0x100e)
            ack.setTransferId(transferId and 0xffff)
            ack.setFragmentIndex(0L)
            ack.setStatus(1L)
            // The reply is not status-checked; only an IOException is caught and logged.
            channel.request(0, 0x26, ack.encodeToBytes())
        } catch (e: IOException) {
            LOG.warn("No reply to the transfer ack of transfer {}", transferId, e)
        }
    }

    /** Throw unless the reply carries a status of 0. */
    private fun DumlPacket.checkStatus() {
        // Only three reply types carry a status; any other payload yields null and ends in the
        // error below, and a payload that fails to decode becomes an IOException.
        val status = try {
            when (val payload = DumlCommand.decode(this).payload) {
                is DumlGeneral.FileTransferResponse -> payload.status().toInt()
                is DumlGeneral.FileTransferDeleteResponse -> payload.status().toInt()
                is DumlCamera.FileStarFlagSetResponse -> payload.status().toInt()
                else -> null
            }
        } catch (e: Exception) {
            throw IOException("Bad reply $this", e)
        }
        if (status != null && status == 0) {
            return
        }
        throw IOException("The camera replied to command 0x${Integer.toHexString(cmd)} with status $status")
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DjiGallerySource::class.java)

        // The range of a Content-Range header
        private val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")

        /** The length from the response headers, or -1 if none is available. */
        fun Map<String, String>.contentLength(): Long {
            // Keys are looked up in lower case exactly; content-length wins, and a non-numeric
            // value falls through to content-range.
            this["content-length"]?.trim()?.toLongOrNull()?.let { return it }
            this["content-range"]?.trim()?.let { range ->
                CONTENT_RANGE.matchEntire(range)?.let { match ->
                    val start = match.groupValues[1].toLong()
                    val end = match.groupValues[2].toLong()

                    // "bytes 100-149/1000" gives 149 - 100 + 1 = 50; a total of "*" is accepted
                    // because only start and end are used.
                    return (end - start) + 1L
                }
            }
            return -1L
        }
    }

}
