/*
 * Finds workout track files in a user-chosen storage-access-framework directory tree and hands
 * each new one to VitaBridgeImportedWorkoutStore for import. scanNow takes a mutex, builds
 * VitaBridgePrefs and delegates to scanWithPrefs. scanWithPrefs checks configuration, throttle and
 * permission, then walks the list built by listCandidates. A candidate that imports or turns out
 * to be a duplicate has its fingerprint added to a set stored in the prefs, so later scans skip
 * it. File bytes are read only when a candidate is processed, through a closure that captures the
 * document URI, and both listing and reading cap size at 20 MiB.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Scans the persisted SAF tree-URI "workout inbox" directory, importing up to
 * [MAX_COPIES_PER_RUN] previously-unseen `.fit` / `.gpx` files via
 * [VitaBridgeImportedWorkoutStore].
 *
 * Coroutine cancellation is re-thrown; a permission revoked mid-scan or any
 * other failure is logged and reported as a [ScanSummary] instead of being
 * propagated. The seen-fingerprint set and the last-scan time are persisted
 * only after the whole batch has been processed.
 */
internal object VitaBridgeWorkoutInboxScanner {
    /**
     * One-minute throttle window: a non-forced scan that starts sooner after the last completed
     * scan returns THROTTLED.
     */
    internal const val MIN_SCAN_INTERVAL_MS: Long = 60L * 1000L
    /**
     * Limits how many unseen supported candidates a run attempts, not only successful imports, so
     * empty, unreadable or invalid files also use up the quota.
     */
    internal const val MAX_COPIES_PER_RUN: Int = 50
    internal const val MAX_FILE_SIZE_BYTES: Long = 20L * 1024L * 1024L

    val LOG: Logger = LoggerFactory.getLogger(VitaBridgeWorkoutInboxScanner::class.java)

    /** Serializes scans so that two concurrent calls never overlap. */
    private val scanMutex: Mutex = Mutex()

    /**
     * Whether a persisted read permission exists for [uri]. Any failure of
     * the check itself is reported as `false`.
     */
    fun hasPersistedReadPermission(context: Context, uri: Uri): Boolean =
            runCatching {
                context.contentResolver.persistedUriPermissions.any { permission ->
                    permission.uri == uri && permission.isReadPermission
                }
            }
                .getOrDefault(false)

    /** `.fit` / `.gpx` only, at or under [MAX_FILE_SIZE_BYTES]. */
    internal fun isSupportedTrackFile(name: String, lengthBytes: Long): Boolean {
        // Uses the length reported by the listing; readBoundedBytes applies the same bound again
        // to the bytes actually read.
        if (name.isBlank() || lengthBytes > MAX_FILE_SIZE_BYTES) {
            return false
        }
        // Trimming and lowercasing with Locale.ROOT lets " Ride.GPX " match whatever the device
        // locale is.
        val normalized = name.trim().lowercase(Locale.ROOT)
        return normalized.endsWith(".gpx") || normalized.endsWith(".fit")
    }

    /**
     * Reads [this] stream fully, returning `null` as soon as more than
     * [MAX_FILE_SIZE_BYTES] bytes have been read.
     */
    internal fun InputStream.readBoundedBytes(): ByteArray? {
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
        var totalRead = 0
        while (true) {
            val read = read(chunk)
            if (read == -1) {
                break
            }
            totalRead += read
            // Checked before writing, so the buffer never holds more than the limit: a file of
            // exactly 20 MiB is returned, and one byte more yields null.
            if (totalRead > MAX_FILE_SIZE_BYTES) {
                return null
            }
            output.write(chunk, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Runs the guard chain and (when it passes) scans the tree URI on the IO
     * dispatcher, importing up to [MAX_COPIES_PER_RUN] unseen supported files.
     * [force] bypasses only the throttle check.
     */
    suspend fun scanNow(context: Context, force: Boolean): ScanSummary = withContext(Dispatchers.IO) {
        // The lock is held for the whole scan, including reads and imports. A second caller
        // therefore waits and then sees the updated last-scan time and seen set, so unless forced
        // it is throttled.
        scanMutex.withLock {
            val prefs = VitaBridgePrefs(context)
            scanWithPrefs(
                context = context,
                prefs = prefs,
                force = force,
                minIntervalMs = MIN_SCAN_INTERVAL_MS,
                nowMs = System.currentTimeMillis(),
                hasPersistedReadPermission = { uri -> hasPersistedReadPermission(context, uri) },
                listCandidates = { treeUri -> listCandidates(context, treeUri) }
            )
        }
    }

    /**
     * Guard-chain-and-scan logic, with the permission check and the tree
     * listing passed in as functions.
     */
    internal fun scanWithPrefs(
        context: Context,
        prefs: VitaBridgePrefs,
        force: Boolean,
        minIntervalMs: Long,
        nowMs: Long,
        hasPersistedReadPermission: (Uri) -> Boolean,
        listCandidates: (Uri) -> List<CandidateEntry>
    ): ScanSummary {
        val treeUriString = prefs.workoutInboxTreeUri
                ?: return ScanSummary(ScanStatus.NOT_CONFIGURED, 0, 0, 0, 0)

        if (!force) {
            val lastScan = prefs.workoutInboxLastScanMs
            // A zero last-scan time means no scan has completed yet, and a non-positive interval
            // turns throttling off.
            if (lastScan > 0L && minIntervalMs > 0L) {
                val elapsedSinceLastScan = nowMs - lastScan
                // Example: last scan at 1000, now 31000, interval 60000 gives an elapsed time of
                // 30000, which is throttled. A negative elapsed time, from a clock set back, is
                // outside the range, so the scan proceeds.
                if (elapsedSinceLastScan in 0L..<minIntervalMs) {
                    return ScanSummary(ScanStatus.THROTTLED, 0, 0, 0, 0)
                }
            }
        }

        // A stored string that cannot be parsed is reported the same way as a revoked permission.
        val treeUri = runCatching { Uri.parse(treeUriString) }.getOrNull()
                ?: return ScanSummary(ScanStatus.PERMISSION_REVOKED, 0, 0, 0, 0)
        if (!hasPersistedReadPermission(treeUri)) {
            return ScanSummary(ScanStatus.PERMISSION_REVOKED, 0, 0, 0, 0)
        }

        try {
            val candidates = listCandidates(treeUri)

            var totalCandidatesFound = 0
            var imported = 0
            var duplicates = 0
            var skipped = 0
            // Working copy of the persisted set; it is written back only after the loop, so an
            // exception mid-loop persists nothing.
            val seenFingerprints = prefs.workoutInboxSeenFingerprints.toMutableSet()

            for (candidate in candidates) {
                if (totalCandidatesFound >= MAX_COPIES_PER_RUN) {
                    break
                }
                if (!isSupportedTrackFile(candidate.name, candidate.lengthBytes)) {
                    continue
                }
                val fingerprint = candidate.fingerprint
                if (seenFingerprints.contains(fingerprint)) {
                    continue
                }

                // Counted before the read, so candidates that later end up skipped still count
                // toward the per-run cap.
                totalCandidatesFound++

                val bytes = runCatching { candidate.readBytes() }.getOrNull()
                // A read that throws, returns null or returns no bytes counts as skipped and is
                // not remembered, so it is retried on a later scan.
                if (bytes == null || bytes.isEmpty()) {
                    skipped++
                    continue
                }

                val result = VitaBridgeImportedWorkoutStore.importBytes(context, bytes, candidate.name)
                when (result) {
                    is ImportResult.Imported -> {
                        imported++
                        seenFingerprints.add(fingerprint)
                    }

                    is ImportResult.Duplicate -> {
                        duplicates++
                        seenFingerprints.add(fingerprint)
                    }

                    is ImportResult.Invalid -> {
                        // Invalid files are not added to the seen set, so they are attempted again
                        // on every later scan.
                        skipped++
                    }
                }
            }

            prefs.setWorkoutInboxSeenFingerprints(seenFingerprints)
            // The throttle window starts from a completed batch only; failed or permission-revoked
            // scans leave the previous time in place.
            prefs.setWorkoutInboxLastScanMs(nowMs)

            return ScanSummary(ScanStatus.OK, totalCandidatesFound, imported, duplicates, skipped)
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being turned into a
            // summary.
            throw error
        } catch (error: SecurityException) {
            // The per-file read is wrapped separately, so a SecurityException reaching here comes
            // from the listing or the import.
            LOG.warn("SAF workout inbox permission revoked during scan", error)
            return ScanSummary(ScanStatus.PERMISSION_REVOKED, 0, 0, 0, 0)
        } catch (error: Throwable) {
            // Nothing is persisted for a failed scan.
            LOG.warn("Failed scanning SAF workout inbox", error)
            // Reported with OK status and one error, so it does not read as an empty scan; the seen
            // set and last-scan time stay unchanged.
            return ScanSummary(ScanStatus.OK, 0, 0, 0, 1)
        }
    }

    /**
     * One candidate file discovered during the scan. [fingerprint] is a
     * `"name|length|lastModified"` triple used to remember already-handled
     * files; the bytes are read lazily through [readBytes].
     */
    internal data class CandidateEntry(
        val name: String,
        val lengthBytes: Long,
        val lastModifiedMs: Long,
        val readBytes: () -> ByteArray?
    ) {
        /**
         * Built from metadata only, e.g. "ride.gpx|2048|5000". A file whose size or modification
         * time changes gets a new fingerprint and is processed again.
         */
        val fingerprint: String
            get() = "$name|$lengthBytes|$lastModifiedMs"
    }

    /**
     * Lists the supported files below [treeUri], recursing into
     * subdirectories up to 2 levels deep, without reading any file's bytes.
     */
    internal fun listCandidates(context: Context, treeUri: Uri): List<CandidateEntry> {
        // A null root gives an empty list, which makes scanWithPrefs report OK with zero counts
        // and still record the scan time.
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        val entries = ArrayList<CandidateEntry>()
        walkTree(context, root, 0, entries)
        return entries
    }

    private fun walkTree(context: Context, directory: DocumentFile, depth: Int, entries: ArrayList<CandidateEntry>) {
        // A directory that cannot be listed is skipped instead of failing the walk.
        val children = runCatching { directory.listFiles() }.getOrNull() ?: return
        for (child in children) {
            // The root is depth 0, so files directly in the root, in its subdirectories and in
            // their subdirectories are listed; directories at depth 2 are not entered.
            if (child.isDirectory) {
                if (depth < 2) {
                    walkTree(context, child, depth + 1, entries)
                }
                continue
            }
            if (!child.isFile) {
                continue
            }
            // Entries without a display name cannot be matched by extension and are skipped.
            val name = child.name ?: continue
            val lengthBytes = child.length()
            if (!isSupportedTrackFile(name, lengthBytes)) {
                continue
            }
            val lastModifiedMs = child.lastModified()
            // Only the URI is captured here; the stream is opened when scanWithPrefs invokes
            // readBytes.
            val fileUri = child.uri
            entries.add(CandidateEntry(
                name = name,
                lengthBytes = lengthBytes,
                lastModifiedMs = lastModifiedMs,
                readBytes = { lazyReadBytes(context, fileUri) }
            ))
        }
    }

    /**
     * Opens [fileUri] and reads it fully, bounded by [MAX_FILE_SIZE_BYTES];
     * returns `null` if the stream cannot be opened or is too large.
     */
    private fun lazyReadBytes(context: Context, fileUri: Uri): ByteArray? {
        // openInputStream may return null, which is reported as null; use closes the stream on
        // both return paths.
        context.contentResolver.openInputStream(fileUri).use { stream ->
            if (stream == null) {
                return null
            }
            return stream.readBoundedBytes()
        }
    }
}
