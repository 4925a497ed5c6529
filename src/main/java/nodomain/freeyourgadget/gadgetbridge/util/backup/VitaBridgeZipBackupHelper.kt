/*
 * Copies a fixed set of private directories, one avatar file and one SharedPreferences file into a
 * backup zip, and restores them from one. Export walks each whitelisted directory under filesDir
 * and writes every non-excluded file as a vitabridge/files/<path> entry. It then writes the
 * avatar, the watchface preferences as JSON, and finally a manifest. Import first scans all
 * entries, validating each file entry and grouping it by its top-level bucket, then reads the
 * manifest and only then replaces each bucket through a staging directory that is removed at the
 * end. Both directions poll a cancellation supplier between steps, and import reports failures by
 * adding entry names to a caller-supplied list instead of throwing.
 */
package nodomain.freeyourgadget.gadgetbridge.util.backup

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.function.BooleanSupplier
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hulpfuncties voor het exporteren en importeren van privé VitaBridge-gegevens in een zip-backup.
 */
internal abstract class VitaBridgeZipBackupHelper {
    /**
     * Pairs a zip entry with the result of validatePath so the restore step does not parse the
     * name again; relativePath still begins with the bucket as its first segment.
     */
    private data class ValidatedZipEntry(
        val entry: ZipEntry,
        val relativePath: String,
        val bucket: String,
        val isSingleFile: Boolean,
    )

    /**
     * Result of an accepted path: relativePath is the entry name without the vitabridge/files/
     * prefix, bucket is its first segment, and isSingleFile is true when there is no second
     * segment.
     */
    private data class ValidatedPath(val relativePath: String, val bucket: String, val isSingleFile: Boolean)
    /**
     * Manifest contents after filtering; each set holds only names that also appear in the
     * matching whitelist, so unknown names in a backup are dropped.
     */
    private data class ParsedManifest(
        val schemaVersion: Int,
        val includedDirs: Set<String>,
        val includedFiles: Set<String>,
        val includedPrefs: Set<String>,
    )

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(VitaBridgeZipBackupHelper::class.java)

        /**
         * The only SharedPreferences file handled here; its name also appears as a literal in
         * export and import, so these must change together.
         */
        val WHITELIST_PREFS = listOf("vitabridge_watchfaces")

        /**
         * Top-level directories under filesDir that are exported and may be restored; an entry
         * with more than one segment whose first segment is not listed here is rejected on import.
         */
        val WHITELIST_DIRS = listOf("vb_imported_workouts", "watchface-library", "watchface-covers")

        /**
         * Top-level single files under filesDir; export and import use this name directly or
         * through index 0, so only the first element is ever handled.
         */
        val WHITELIST_FILES = listOf("vitabridge_profile_avatar.jpg")

        // ---------------- EXPORT ----------------

        @Throws(IOException::class, JSONException::class)
        fun exportPrivateData(
            context: Context,
            zipOutputStream: ZipOutputStream,
            isCancelled: BooleanSupplier,
        ) {
            // The supplier is polled before each step and before each file; a cancel returns at
            // once and leaves the zip with only the entries already closed, possibly without a
            // manifest.
            if (isCancelled.asBoolean) return
            val filesDir = context.filesDir
            // One 8 KiB buffer is shared by every file copy in this export, so these copies must
            // stay sequential.
            val buffer = ByteArray(8 * 1024)

            // 1. Mappen exporteren
            for (dirName in WHITELIST_DIRS) {
                if (isCancelled.asBoolean) return
                val dir = File(filesDir, dirName)
                if (!dir.isDirectory) continue
                // The canonical prefix, ending in a separator, lets collectRelativeFiles skip
                // children whose real path lies outside this directory; if it cannot be computed
                // the directory contributes no files.
                val canonicalPrefix = canonicalDirPrefix(dir)
                val files = mutableListOf<String>()
                if (canonicalPrefix != null) collectRelativeFiles(canonicalPrefix, files, dir, "")
                for (relative in files) {
                    if (isCancelled.asBoolean) return
                    val fullRelative = "$dirName/$relative"
                    // Re-applies the exclusion rules to the path including the bucket, which is
                    // the same form validatePath checks on import, so a file skipped here would
                    // also be rejected there.
                    if (isExcludedRelativePath(fullRelative)) continue
                    val target = File(dir, relative)
                    // Re-checked because the file may have vanished or changed type since the
                    // listing was taken.
                    if (!target.isFile) continue
                    // Entry names always use forward slashes and the vitabridge/files/ prefix that
                    // validatePath expects on import.
                    writeFileEntry(zipOutputStream, "vitabridge/files/$fullRelative", target, buffer)
                }
            }

            if (isCancelled.asBoolean) return

            // 2. Profiel avatar exporteren
            val avatarFile = File(filesDir, "vitabridge_profile_avatar.jpg")
            // With this fixed name the exclusion check always passes; it keeps the same rule path
            // as directory files.
            if (avatarFile.isFile && !isExcludedRelativePath("vitabridge_profile_avatar.jpg")) {
                writeFileEntry(
                    zipOutputStream,
                    "vitabridge/files/vitabridge_profile_avatar.jpg",
                    avatarFile,
                    buffer
                )
            }

            if (isCancelled.asBoolean) return

            // 3. WatchFace-voorkeuren exporteren
            val watchfacePrefs = context.getSharedPreferences("vitabridge_watchfaces", Context.MODE_PRIVATE)
            // Values are wrapped by their runtime type so the JSON keeps the type beside the
            // value; keys of a type not matched below are logged and left out.
            val prefsMap = HashMap<String, JsonBackupPreferences.PreferenceValue>()
            for ((k, v) in watchfacePrefs.all) {
                when (v) {
                    // Null values from getAll are dropped rather than written.
                    null -> continue
                    is Boolean -> prefsMap[k] = JsonBackupPreferences.BooleanPreferenceValue(v)
                    is Float -> prefsMap[k] = JsonBackupPreferences.FloatPreferenceValue(v)
                    is Int -> prefsMap[k] = JsonBackupPreferences.IntegerPreferenceValue(v)
                    is Long -> prefsMap[k] = JsonBackupPreferences.LongPreferenceValue(v)
                    is String -> prefsMap[k] = JsonBackupPreferences.StringPreferenceValue(v)
                    is Set<*> -> {
                        // Non-String members are silently dropped, so a set holding "a" and the
                        // number 3 is written as just "a".
                        val strings = HashSet<String>(v.size)
                        for (item in v) {
                            if (item is String) strings.add(item)
                        }
                        prefsMap[k] = JsonBackupPreferences.StringSetPreferenceValue(strings)
                    }
                    else -> {
                        LOG.warn(
                            "Skipping unsupported preference type {} for key {}",
                            v.javaClass.name, k
                        )
                    }
                }
            }
            // The preferences entry is always written, even for an empty map, so import takes the
            // restore path for it rather than the manifest-driven clear.
            val json = JsonBackupPreferences(prefsMap).toJson()
            zipOutputStream.putNextEntry(ZipEntry("preferences/vitabridge_watchfaces.json"))
            zipOutputStream.write(json.toByteArray(Charsets.UTF_8))
            zipOutputStream.closeEntry()

            if (isCancelled.asBoolean) return

            // 4. Manifest exporteren
            val manifest = JSONObject().apply {
                put("schemaVersion", 1)
                put("includedDirs", JSONArray(WHITELIST_DIRS))
                put("includedFiles", JSONArray(WHITELIST_FILES))
                put("includedPrefs", JSONArray(WHITELIST_PREFS))
            }
            // Indented for readability; import only parses it, so formatting has no effect.
            val manifestBytes = manifest.toString(2).toByteArray(Charsets.UTF_8)
            zipOutputStream.putNextEntry(ZipEntry("vitabridge/manifest.json"))
            zipOutputStream.write(manifestBytes)
            zipOutputStream.closeEntry()
        }

        // ---------------- IMPORT ----------------

        fun importPrivateData(
            context: Context,
            zipFile: ZipFile,
            failed: ArrayList<String>,
            isCancelled: BooleanSupplier,
        ) {
            if (isCancelled.asBoolean) return
            val filesDir = context.filesDir
            // Keyed by bucket: a whitelisted directory name, or the avatar file name for
            // single-file entries; insertion order follows the first appearance in the zip.
            val fileEntriesByBucket = LinkedHashMap<String, MutableList<ValidatedZipEntry>>()
            var manifestEntry: ZipEntry? = null
            var prefsEntry: ZipEntry? = null

            // 1. Verzamel alle geldige Zip-bestanden
            val entries = zipFile.entries()
            // Cancelling during the scan only ends the loop; the check right after it returns
            // before anything on disk changes.
            while (entries.hasMoreElements() && !isCancelled.asBoolean) {
                val entry = entries.nextElement()
                val entryName = entry.name
                // Backslashes become slashes and leading slashes are removed only for the secret
                // check and the stray-entry check. The routing below still compares the raw name,
                // so /vitabridge/files/x is not treated as a file entry.
                val canonicalEntryName = entryName.replace('\\', '/').trimStart('/')
                val canonicalEntryNameLower = canonicalEntryName.lowercase(Locale.ROOT)

                // Any preferences entry naming either secret file is skipped before routing,
                // whatever its case or separators; it is logged but not added to failed.
                if (canonicalEntryNameLower.startsWith("preferences/") &&
                    (canonicalEntryNameLower.contains("vitabridge_hub_secrets") ||
                      canonicalEntryNameLower.contains("vitabridge_cloud_secrets"))
                ) {
                    // Secret-voorkeuren worden nooit geïmporteerd
                    LOG.warn("Ignoring excluded secret preference entry during import: {}", entryName)
                    continue
                }

                when {
                    // Exact, case-sensitive matches; if the zip holds the same name twice, the
                    // later entry wins.
                    entryName == "preferences/vitabridge_watchfaces.json" -> {
                        if (!entry.isDirectory) prefsEntry = entry
                    }
                    entryName == "vitabridge/manifest.json" -> {
                        if (!entry.isDirectory) manifestEntry = entry
                    }
                    entryName.startsWith("vitabridge/files/") -> {
                        // Directory entries are neither restored nor reported; only the files
                        // inside them count.
                        if (entry.isDirectory || entryName.endsWith("/")) {
                            LOG.debug("Skipping directory entry in VitaBridge backup: {}", entryName)
                        } else {
                            // A rejected path is reported in failed but does not stop the scan or
                            // the import.
                            val validated = validateZipPath(entryName, filesDir)
                            if (validated == null) {
                                LOG.warn("Rejected unsafe or non-whitelisted VitaBridge entry: {}", entryName)
                                failed.add(entryName)
                            } else {
                                // For the avatar the bucket is the file name itself:
                                // vitabridge/files/vitabridge_profile_avatar.jpg gives bucket
                                // vitabridge_profile_avatar.jpg with isSingleFile true.
                                fileEntriesByBucket.getOrPut(validated.bucket) { mutableListOf() }
                                    .add(
                                        ValidatedZipEntry(
                                            entry = entry,
                                            relativePath = validated.relativePath,
                                            bucket = validated.bucket,
                                            isSingleFile = validated.isSingleFile,
                                        )
                                    )
                            }
                        }
                    }
                    entryName == "vitabridge/manifest.json" || entryName.startsWith("vitabridge/files/") -> {
                        // reeds hierboven afgehandeld
                    }
                    else -> {
                        // Catches names that only match after normalising, such as
                        // VitaBridge/files/a or a manifest path written with backslashes, and
                        // reports them as failures; names outside vitabridge/ are left alone.
                        val canonicalName = entryName.replace('\\', '/').trimStart('/')
                        val normalizedName = canonicalName.lowercase(Locale.ROOT)
                        if (normalizedName == "vitabridge" || normalizedName.startsWith("vitabridge/")) {
                            if (!entry.isDirectory && !entryName.endsWith("/")) {
                                LOG.warn("Rejected unexpected or malformed VitaBridge entry: {}", entryName)
                                failed.add(entryName)
                            }
                        }
                    }
                }
            }

            // Nothing on disk has been touched yet, so cancelling here leaves existing data as it
            // was.
            if (isCancelled.asBoolean) return
            val manifestEntryName = manifestEntry?.name
            val prefsEntryName = prefsEntry?.name
            // With no manifest, no preferences entry and no accepted file entry, the import stops
            // here, so local VitaBridge data is left untouched by a backup that carries none.
            if (manifestEntry == null && prefsEntry == null && fileEntriesByBucket.isEmpty()) return

            // 2. Lees het manifest (als die bestaat)
            val manifest = manifestEntry?.let { entry ->
                try {
                    // Read with a 1 MiB cap; a larger entry raises an IOException that the catch
                    // below turns into a null manifest.
                    parseManifest(zipFile.getInputStream(entry).use { stream ->
                        readStreamAsString(stream, maxBytes = 1024 * 1024)
                            ?: throw IOException("VitaBridge manifest exceeds size limit")
                    })
                } catch (e: Exception) {
                    LOG.error("Failed to parse {}", manifestEntryName, e)
                    null
                }
            }

            // A manifest that is present but unreadable aborts the whole restore before any
            // directory or preference is changed.
            if (manifestEntry != null && manifest == null) {
                // Foutief manifest betekent een ongeldige backup: direct stoppen
                failed.add(manifestEntryName ?: "vitabridge/manifest.json")
                return
            }

            // Bepaal welke mappen hersteld worden
            val bucketsToRestore = if (manifest != null) {
                // Combineer de mappen uit het manifest met de mappen aanwezig in de zip
                val bucketsInZip = fileEntriesByBucket.keys.filter { it in WHITELIST_DIRS }
                (bucketsInZip + manifest.includedDirs).distinct()
            } else {
                fileEntriesByBucket.keys.filter { it in WHITELIST_DIRS }
            }

            // Avatar herstellen afhankelijk van manifest of aanwezigheid van de zip entry
            val shouldRestoreAvatar = manifest?.includedFiles?.contains(WHITELIST_FILES[0]) == true ||
                    WHITELIST_FILES[0] in fileEntriesByBucket

            if (!filesDir.exists() && !filesDir.mkdirs()) {
                LOG.warn("Could not create filesDir {}", filesDir)
            }

            // A fresh nanoTime-based name avoids clashing with an earlier run's directory; when
            // cacheDir is null it falls back to filesDir's parent, then to filesDir.
            val stagingRoot = File(
                context.cacheDir ?: filesDir.parentFile ?: filesDir,
                "vb-backup-staging-${System.nanoTime()}"
            )
            val buffer = ByteArray(8 * 1024)
            try {
                // 3. Stage en vervang mappen veilig
                for (bucket in bucketsToRestore) {
                    // Returning inside try still runs the finally, so staged files are removed;
                    // buckets already swapped stay swapped.
                    if (isCancelled.asBoolean) return
                    val bucketEntries = fileEntriesByBucket[bucket].orEmpty()
                    restoreDirectoryBucket(zipFile, filesDir, stagingRoot, bucket, bucketEntries, buffer, failed, isCancelled)
                }

                // 4. Stage en vervang de avatar
                if (shouldRestoreAvatar && !isCancelled.asBoolean) {
                    // If the zip holds the avatar entry more than once, the last one scanned is
                    // used.
                    val avatarEntry = fileEntriesByBucket[WHITELIST_FILES[0]]?.lastOrNull()
                    restoreSingleFile(zipFile, filesDir, stagingRoot, avatarEntry?.entry, buffer, failed)
                }
            } finally {
                // Removes staged copies together with any old-<bucket> directory left behind by a
                // swap.
                stagingRoot.deleteRecursively()
            }

            // A cancel at this point skips the preferences while the files are already restored.
            if (isCancelled.asBoolean) return

            // 5. Herstel watchface prefs
            val sharedPrefs = context.getSharedPreferences("vitabridge_watchfaces", Context.MODE_PRIVATE)

            if (prefsEntry != null) {
                try {
                    zipFile.getInputStream(prefsEntry).use { stream ->
                        val backupPrefs = JsonBackupPreferences.fromJson(stream)
                        if (backupPrefs == null) {
                            LOG.warn("Watchface preferences backup was empty or null")
                            failed.add(prefsEntryName ?: "preferences/vitabridge_watchfaces.json")
                            // This return leaves importPrivateData itself, not just the use block;
                            // since preferences are the last step, nothing else is skipped.
                            return
                        }
                        // A false result means the changes were not committed; it is logged but
                        // not added to failed.
                        if (!backupPrefs.importInto(sharedPrefs)) {
                            LOG.warn("Watchface preferences were not committed")
                        }
                    }
                } catch (e: Exception) {
                    LOG.error("Failed to restore watchface preferences", e)
                    failed.add(prefsEntryName ?: "preferences/vitabridge_watchfaces.json")
                }
            } else if (manifest != null && "vitabridge_watchfaces" in manifest.includedPrefs) {
                // Alleen voorkeuren wissen indien expliciet in het manifest
                val cleared = sharedPrefs.edit().clear().commit()
                if (!cleared) LOG.warn("Failed to clear watchface preferences per manifest")
            }
        }

        /**
         * Decides which paths are never exported or imported. The path is normalised first, so
         * both slash styles and a leading slash give the same answer, and an empty path counts as
         * excluded. For example, watchface-library/a/b.tmp is excluded by its file name,
         * vb_wf_thumbs/x.png by its first segment, and any path containing a secret name anywhere
         * is excluded.
         */
        internal fun isExcludedRelativePath(path: String): Boolean {
            val p = path.replace('\\', '/').trimStart('/')
            if (p.isEmpty()) return true
            val lower = p.lowercase(Locale.ROOT)
            val fileName = p.substringAfterLast('/')
            val topDir = p.substringBefore('/')
            return fileName.endsWith(".tmp", ignoreCase = true) ||
                    fileName.startsWith("vitabridge_saf_shadow_", ignoreCase = true) ||
                    fileName.startsWith("vitabridge_saf_day_", ignoreCase = true) ||
                    topDir.equals("vb_wf_thumbs", ignoreCase = true) ||
                    lower.contains("vitabridge_hub_secrets") ||
                    lower.contains("vitabridge_cloud_secrets")
        }

        /**
         * Accepts a name only with the vitabridge/files/ prefix and a remainder of plain segments
         * without backslashes or NUL. It must not be excluded, must be a whitelisted file as a
         * single segment or start with a whitelisted directory, and must resolve canonically
         * inside filesDir. For example, vitabridge/files/watchface-library/x/y.bin gives bucket
         * watchface-library, while vitabridge/files/watchface-library alone is rejected.
         */
        private fun validatePath(entryName: String, filesDir: File): ValidatedPath? {
            // Strip prefix; alleen vitabridge/files/<path> wordt geaccepteerd
            val prefix = "vitabridge/files/"
            val path = if (entryName.startsWith(prefix)) entryName.removePrefix(prefix)
            else return null

            if (path.isEmpty() || path.endsWith("/")) return null
            if (path.startsWith("/")) return null
            // Blokkeer null bytes ('\u0000') bij het uitpakken
            if (path.contains('\u0000')) return null
            // Blokkeer backslash path-separators in backups
            if (path.contains('\\')) return null

            val parts = path.split('/')
            // Rejects empty, dot and dot-dot segments, so a//b, ./a and a/../b all fail before any
            // filesystem call.
            if (parts.any { it.isEmpty() || it == "." || it == ".." }) return null
            if (isExcludedRelativePath(path)) return null

            val isSingleFile = parts.size == 1
            val bucket = parts[0]
            val allowedItems = if (isSingleFile) WHITELIST_FILES else WHITELIST_DIRS
            if (bucket !in allowedItems) return null

            // The canonical check resolves links already on disk, so a whitelisted directory that
            // is a link to somewhere outside filesDir makes all its entries fail here.
            val filesCanonical = canonicalDirPrefix(filesDir) ?: return null
            val target = runCatching { File(filesDir, path).canonicalPath }.getOrNull()
            if (target == null || !target.startsWith(filesCanonical)) return null

            return ValidatedPath(relativePath = path, bucket = bucket, isSingleFile = isSingleFile)
        }

        private fun validateZipPath(entryName: String, filesDir: File): ValidatedPath? {
            return validatePath(entryName, filesDir)
        }

        /**
         * A missing schemaVersion counts as 1; values below 1 throw, which the caller treats as an
         * unreadable manifest and aborts. Higher versions are accepted unchanged.
         */
        private fun parseManifest(jsonText: String): ParsedManifest {
            val json = JSONObject(jsonText)
            val schemaVersion = json.optInt("schemaVersion", 1)
            if (schemaVersion < 1) throw IOException("Invalid schemaVersion $schemaVersion")
            return ParsedManifest(
                schemaVersion = schemaVersion,
                includedDirs = readStringSet(json, "includedDirs", WHITELIST_DIRS),
                includedFiles = readStringSet(json, "includedFiles", WHITELIST_FILES),
                includedPrefs = readStringSet(json, "includedPrefs", WHITELIST_PREFS),
            )
        }

        /**
         * A missing or null key, or a value that is not an array, falls back to the whole
         * whitelist. An array keeps only whitelisted names in their order, so ["x",
         * "watchface-covers"] yields {watchface-covers}, and an empty array yields an empty set.
         */
        private fun readStringSet(json: JSONObject, key: String, fallback: List<String>): Set<String> {
            // Ontbrekend of null: de volledige whitelist gebruiken
            if (!json.has(key) || json.isNull(key)) return fallback.toSet()
            val arr = json.optJSONArray(key) ?: return fallback.toSet()
            val allowed = fallback.toSet()
            val result = LinkedHashSet<String>()
            for (i in 0 until arr.length()) {
                // Elements are read as strings and survive only if that text is whitelisted.
                val value = arr.optString(i, "")
                if (value in allowed) result.add(value)
            }
            return result
        }

        /**
         * Returns null once more than maxBytes have been read; with 1048576, a 1048577-byte stream
         * gives null, while exactly 1048576 bytes is accepted. Decoding as UTF-8 happens only at
         * the end, so multi-byte characters split across reads stay intact.
         */
        private fun readStreamAsString(stream: InputStream, maxBytes: Int): String? {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            var total = 0
            while (true) {
                val n = stream.read(buffer)
                // A read of 0 bytes is treated like end of stream.
                if (n <= 0) break
                total += n
                if (total > maxBytes) return null
                out.write(buffer, 0, n)
            }
            return out.toByteArray().toString(Charsets.UTF_8)
        }

        /**
         * Replaces one whitelisted directory with the zip's entries for it. Files are first
         * extracted to stagingRoot/bucket-<bucket>/<bucket>; the existing directory is then moved
         * aside to stagingRoot/old-<bucket>, and the staged tree is renamed or copied into place.
         * An empty entry list deletes the local directory outright, and cancelling before the swap
         * leaves it untouched.
         */
        private fun restoreDirectoryBucket(
            zipFile: ZipFile,
            filesDir: File,
            stagingRoot: File,
            bucket: String,
            entries: List<ValidatedZipEntry>,
            buffer: ByteArray,
            failed: ArrayList<String>,
            isCancelled: BooleanSupplier,
        ) {
            val targetDir = File(filesDir, bucket)

            // Lege bucket: de bestaande map verwijderen
            if (entries.isEmpty()) {
                if (targetDir.exists()) targetDir.deleteRecursively()
                return
            }

            // The staging layout mirrors filesDir, so an entry's relativePath, which begins with
            // the bucket, lands inside stagedBucketSub.
            val stagedBucketDir = File(stagingRoot, "bucket-$bucket")
            val stagedBucketSub = File(stagedBucketDir, bucket)
            // mkdirs returns false when the directory already exists, so isDirectory is checked
            // before treating it as an error.
            if (!stagedBucketSub.mkdirs() && !stagedBucketSub.isDirectory) {
                LOG.error("Failed to create staging dir {}", stagedBucketSub)
                entries.forEach { failed.add(it.entry.name) }
                return
            }

            val stagingCanonicalPrefix = canonicalDirPrefix(stagedBucketDir)
            if (stagingCanonicalPrefix == null) {
                entries.forEach { failed.add(it.entry.name) }
                return
            }

            // Records each file's path below the bucket with its zip time, so modification times
            // can be set after the move, once the final paths exist.
            val restoredFiles = ArrayList<Pair<String, Long>>()

            // 1. Uitpakken in een tijdelijke map
            for (entry in entries) {
                if (isCancelled.asBoolean) return
                val relativePath = entry.relativePath
                val zipEntry = entry.entry
                val destFile = File(stagedBucketDir, relativePath)

                // A second containment check, against the staging root, guards the actual write
                // location rather than filesDir.
                val destCanonical = runCatching { destFile.canonicalPath }.getOrNull()
                if (destCanonical == null || !destCanonical.startsWith(stagingCanonicalPrefix)) {
                    LOG.warn("Rejected staged path escape for {}", zipEntry.name)
                    failed.add(zipEntry.name)
                    continue
                }

                val parent = destFile.parentFile
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    LOG.error("Failed creating staged parent dirs for {}", zipEntry.name)
                    failed.add(zipEntry.name)
                    continue
                }

                try {
                    zipFile.getInputStream(zipEntry).use { entryIn -> destFile.outputStream().use { entryOut ->
                            while (true) { val n = entryIn.read(buffer); if (n <= 0) break; entryOut.write(buffer, 0, n) } } }
                    // For example, relativePath watchface-covers/a/b.png is stored as a/b.png,
                    // which is later resolved against targetDir.
                    restoredFiles.add(relativePath.removePrefix("$bucket/") to zipEntry.time)
                } catch (e: Exception) {
                    LOG.error("Failed restoring private file {}", zipEntry.name, e)
                    // A partly written file is removed so it does not appear in the restored
                    // directory.
                    File(stagedBucketDir, relativePath).delete()
                    failed.add(zipEntry.name)
                }
            }

            // Cancelling here returns before the existing directory is touched; the caller's
            // finally removes the staged copy.
            if (isCancelled.asBoolean) return

            // 2. Atomische vervanging
            val backupTarget = File(stagingRoot, "old-$bucket")
            var backupMoved = false
            try {
                // If the old directory cannot be moved aside, it is deleted instead, and no copy
                // remains to move back on a later failure.
                if (targetDir.exists()) {
                    backupMoved = targetDir.renameTo(backupTarget)
                    if (!backupMoved) targetDir.deleteRecursively()
                }

                // Atomische 'move' (renameTo) van de gestageerde bucket
                if (!stagedBucketSub.renameTo(targetDir)) {
                    // Terugval: kopiëren naar de doelmap
                    copyDirectoryRecursively(stagedBucketSub, targetDir, buffer)
                }

                // The old copy is deleted only after the new tree is in place.
                if (backupMoved) backupTarget.deleteRecursively()
                // Wijzigingstijden uit de zip herstellen
                restoredFiles.forEach { (rel, mtime) ->
                    if (mtime > 0L) File(targetDir, rel).setLastModified(mtime)
                }
            } catch (e: Exception) {
                LOG.error("Failed replacing directory {}", targetDir, e)
                // The old directory is moved back only when nothing occupies the target name;
                // every entry of the bucket is then reported, without duplicates.
                if (backupMoved && !targetDir.exists()) backupTarget.renameTo(targetDir)
                entries.forEach { if (it.entry.name !in failed) failed.add(it.entry.name) }
            }
        }

        /**
         * Copies files and subdirectories depth-first, carrying each file's modification time;
         * children that are neither files nor directories are skipped, and an unlistable source
         * copies nothing.
         */
        @Throws(IOException::class)
        private fun copyDirectoryRecursively(source: File, destination: File, buffer: ByteArray) {
            if (!destination.exists() && !destination.mkdirs()) throw IOException("Failed to create target directory $destination")
            source.listFiles()?.forEach { child ->
                val childDest = File(destination, child.name)
                if (child.isDirectory) copyDirectoryRecursively(child, childDest, buffer)
                else if (child.isFile) copyFile(child, childDest, buffer).also { child.lastModified().takeIf { it > 0L }?.let { mtime -> childDest.setLastModified(mtime) } }
            }
        }

        /**
         * With an entry, writes it to the staging root, deletes the existing avatar and renames
         * the staged file over it, copying instead when the rename fails. With a null entry, the
         * local avatar is deleted because the backup or manifest chose to include none.
         */
        private fun restoreSingleFile(
            zipFile: ZipFile,
            filesDir: File,
            stagingRoot: File,
            entry: ZipEntry?,
            buffer: ByteArray,
            failed: ArrayList<String>,
        ) {
            val targetFile = File(filesDir, WHITELIST_FILES[0])

            if (entry != null) {
                // Restore het bestand
                if (!stagingRoot.exists() && !stagingRoot.mkdirs()) {
                    LOG.error("Failed creating staging dir {}", stagingRoot)
                    failed.add(entry.name)
                    return
                }

                val stagedFile = File(stagingRoot, WHITELIST_FILES[0])
                try {
                    zipFile.getInputStream(entry).use { entryIn -> File(stagingRoot, WHITELIST_FILES[0]).outputStream().use { entryOut ->
                            while (true) { val n = entryIn.read(buffer); if (n <= 0) break; entryOut.write(buffer, 0, n) } } }
                    if (targetFile.exists() && !targetFile.delete()) LOG.warn("Could not delete existing file {} before replace", targetFile)

                    if (!stagedFile.renameTo(targetFile)) { copyFile(stagedFile, targetFile, buffer); stagedFile.delete() }

                    // The zip time is applied only when positive, matching export, which stores a
                    // time only when the file reports one.
                    if (entry.time > 0L) targetFile.setLastModified(entry.time)
                } catch (e: Exception) {
                    LOG.error("Failed restoring private file {}", entry.name, e)
                    File(stagingRoot, WHITELIST_FILES[0]).delete()
                    failed.add(entry.name)
                }
            } else {
                // Verwijder het bestand indien niet in de backup aanwezig
                if (targetFile.exists()) targetFile.delete()
            }
        }

        @Throws(IOException::class)
        private fun copyFile(source: File, destination: File, buffer: ByteArray) {
            source.inputStream().use { input -> destination.outputStream().use { output ->
                    while (true) { val n = input.read(buffer); if (n <= 0) break; output.write(buffer, 0, n) } }
            }
        }

        /**
         * Stores the file's modification time in the entry when positive, so import can restore
         * it; data passes through the caller's shared buffer.
         */
        @Throws(IOException::class)
        private fun writeFileEntry(out: ZipOutputStream, entryName: String, file: File, buffer: ByteArray) {
            val zipEntry = ZipEntry(entryName)
            val mtime = file.lastModified()
            if (mtime > 0L) zipEntry.time = mtime
            out.putNextEntry(zipEntry)
            file.inputStream().use { fis -> while (true) { val n = fis.read(buffer); if (n <= 0) break; out.write(buffer, 0, n) } }
            out.closeEntry()
        }

        /**
         * The trailing separator keeps prefix checks from matching a sibling, so /data/files does
         * not accept /data/files2/x.
         */
        private fun canonicalDirPrefix(dir: File): String? {
            val canonical = runCatching { dir.canonicalPath }.getOrNull() ?: return null
            return if (canonical.endsWith(File.separator)) canonical else canonical + File.separator
        }

        /**
         * Recursively lists files under current as slash-joined paths relative to the bucket, in
         * sorted name order at each level. Children that cannot be resolved or whose canonical
         * path leaves canonicalRoot, for example through a link, are skipped. Excluded directories
         * are pruned whole rather than checked file by file.
         */
        private fun collectRelativeFiles(
            canonicalRoot: String,
            out: MutableList<String>,
            current: File,
            relativeBase: String,
        ) {
            // A current that is unreadable or not a directory contributes nothing.
            val children = current.list()?.sorted() ?: return
            for (childName in children) {
                val child = File(current, childName)
                val childRelative = if (relativeBase.isEmpty()) childName else "$relativeBase/$childName"
                val childCanonical = runCatching { child.canonicalPath }.getOrNull() ?: continue
                if (!childCanonical.startsWith(canonicalRoot)) continue

                when {
                    child.isDirectory -> {
                        // Skip blacklisted subtrees early
                        if (isExcludedRelativePath(childRelative)) continue
                        collectRelativeFiles(canonicalRoot, out, child, childRelative)
                    }
                    child.isFile -> {
                        if (!isExcludedRelativePath(childRelative)) out.add(childRelative)
                    }
                    else -> continue
                }
            }
        }
    }
}
