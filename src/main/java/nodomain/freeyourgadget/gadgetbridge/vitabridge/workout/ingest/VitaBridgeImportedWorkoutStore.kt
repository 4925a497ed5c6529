/*
 * Imports user-supplied GPX or FIT workout files into a private store. importBytes detects the
 * format from the bytes and hashes them for a stable id. It parses a summary through the track
 * loader and analyzer, copies the raw file under the app's files directory and appends a record to
 * a JSON index. Every index read and write, and the track-file writes that go with them, run
 * inside synchronized(lock), and the methods whose names end in Locked expect the caller to hold
 * it. Parsing runs outside the lock, so importBytes checks for duplicates both before and after
 * it, and only a new import drops caches, sends local broadcasts and launches a background sync.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.FitFile
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.enums.GarminSport
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitActivity
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitFileId
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitSession
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitSport
import nodomain.freeyourgadget.gadgetbridge.util.gpx.GpxParser
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CalorieUserProfile
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.gadgetbridge.vitabridge.estimateWorkoutNetKcal
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUserProfile
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeCalendarSheet
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackSample
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeTrackAnalytics
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeWorkoutTrackLoader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToInt

/**
 * Local-only store of user-imported GPX/FIT workout files.
 * Track files are copied into the app's private files directory.
 */
object VitaBridgeImportedWorkoutStore {
    private val LOG = LoggerFactory.getLogger(VitaBridgeImportedWorkoutStore::class.java)
    /**
     * Monitor that serializes every read-modify-write of the index together with the track-file
     * writes tied to it; importBytes and listInRange both take it.
     */
    internal val lock = Any()

    /**
     * 20 * 1024 * 1024 is 20,971,520 bytes; anything larger is rejected before hashing or parsing.
     */
    private const val MAX_FILE_BYTES = 20 * 1024 * 1024
    /**
     * Upper bound on heart-rate points kept per record; longer series are thinned by
     * downsampleFloats, while hrSampleCount keeps the full count.
     */
    private const val MAX_HR_SERIES = 48
    /**
     * The format strings double as extensions for stored track files and are the only values
     * parseRecordJson accepts for "format".
     */
    private const val FORMAT_GPX = "gpx"
    private const val FORMAT_FIT = "fit"
    /**
     * Storage layout is filesDir/IMPORT_DIR/IMPORT_INDEX_FILE for the index and
     * filesDir/IMPORT_DIR/TRACKS_DIR/ for the copied files.
     */
    private const val IMPORT_DIR = "vb_imported_workouts"
    private const val TRACKS_DIR = "tracks"
    private const val IMPORT_INDEX_FILE = "index.json"
    /**
     * Fallback source label for GPX files that have neither a creator attribute nor an author.
     */
    private const val SOURCE_GPX = "GPX"

    /**
     * Format-independent parse result; importBytes adds id, hash, file names and import time to
     * turn it into an ImportedWorkoutRecord. samples holds the analyzer's valid points and is only
     * handed to the background sync, never written to the index.
     */
    private data class ParsedImport(
        val sourceLabel: String,
        val title: String,
        val category: WorkoutCategory,
        val startTimeMs: Long,
        val endTimeMs: Long,
        val distanceMeters: Double?,
        val avgSpeedMps: Double?,
        val elevationGainMeters: Double?,
        val avgCadenceSpm: Int?,
        val avgHeartRate: Int?,
        val maxHeartRate: Int?,
        val hrSeries: List<Float>,
        val hrSampleCount: Int,
        val activeCaloriesKcal: Int?,
        val samples: java.util.ArrayList<TrackSample>,
    )

    /**
     * Header fields read from a GPX document; each is null when absent or blank, and all are null
     * when the XML could not be parsed.
     */
    private data class GpxMetadata(
        val creator: String?,
        val author: String?,
        val metadataName: String?,
        val trackName: String?,
        val type: String?,
        val caloriesKcal: Int?,
    )

    /**
     * Imports one file and reports Invalid, Duplicate or Imported. Empty or oversized input, an
     * unrecognised format, and a parse with no usable track or timestamps give Invalid. Content
     * whose hash or id is already in the index gives Duplicate with the stored record. Only the
     * Imported path writes the index, notifies listeners and starts the sync.
     */
    fun importBytes(
        context: Context,
        bytes: ByteArray,
        fileName: String,
    ): ImportResult {
        if (bytes.isEmpty()) return ImportResult.Invalid("Empty file")
        if (bytes.size > MAX_FILE_BYTES) return ImportResult.Invalid("File exceeds 20 MB limit")

        /**
         * The format comes from the content, not from fileName, so a misnamed file is still
         * recognised.
         */
        val extension = detectExtension(bytes)
        if (extension == null) {
            return ImportResult.Invalid("Unsupported file format (expected GPX or FIT)")
        }

        /**
         * toHex yields 64 lowercase hex chars for the 32-byte digest; both the id and the track
         * file name reuse its first 16.
         */
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
        val id = "import_${sha256.take(16)}"

        /**
         * The early duplicate check avoids parsing a file that is already stored. If the record
         * exists but its track file is gone, the same bytes are written back so getTrackFile
         * points at real data again.
         */
        synchronized(lock) {
            val existing = readIndexLocked(context).firstOrNull { it.sha256 == sha256 || it.id == id }
            if (existing != null) {
                val trackFile = getTrackFile(context, existing)
                if (!trackFile.exists()) {
                    writeBytesAtomically(trackFile, bytes)
                }
                return ImportResult.Duplicate(existing)
            }
        }

        /**
         * A blank name falls back to the id plus extension, which cleanTitleFromFileName can still
         * turn into a title.
         */
        val cleanName = fileName.trim().ifBlank { "$id.$extension" }
        val parsed = when (extension) {
            FORMAT_FIT -> parseFitImport(cleanName, bytes)
            FORMAT_GPX -> parseGpxImport(cleanName, bytes)
            else -> null
        } ?: return ImportResult.Invalid("No usable GPS track or valid timestamps found")

        val now = System.currentTimeMillis()
        val trackFileName = "${sha256.take(16)}.$extension"
        /**
         * Calories from the file win when positive; otherwise an estimate is made from category,
         * whole minutes and average heart rate. Minutes are floored and then raised to at least 1,
         * so a 59-second workout counts as 1 minute and a 150-second one as 2. The stored profile
         * is loaded only when GBApplication.appInstance is set, and any failure while loading
         * falls back to the default profile.
         */
        val activeCalories = parsed.activeCaloriesKcal?.takeIf { it > 0 } ?: run {
            val profile = if (GBApplication.appInstance != null) {
                runCatching { loadUserProfile(context) }.getOrNull()
            } else {
                null
            }
            estimateWorkoutNetKcal(
                parsed.category,
                (
                    ((parsed.endTimeMs - parsed.startTimeMs) / 60_000L).toInt()
                ).coerceAtLeast(1),
                parsed.avgHeartRate,
                // Default profile when no user profile is available
                profile ?: CalorieUserProfile(70.0, 175.0, 28, true),
            )
        }

        val record = ImportedWorkoutRecord(
            id = id,
            sha256 = sha256,
            fileName = cleanName,
            format = extension,
            trackFileName = trackFileName,
            sourceLabel = parsed.sourceLabel,
            title = parsed.title,
            category = parsed.category,
            startTimeMs = parsed.startTimeMs,
            endTimeMs = parsed.endTimeMs,
            distanceMeters = parsed.distanceMeters,
            avgSpeedMps = parsed.avgSpeedMps,
            elevationGainMeters = parsed.elevationGainMeters,
            avgCadenceSpm = parsed.avgCadenceSpm,
            avgHeartRate = parsed.avgHeartRate,
            maxHeartRate = parsed.maxHeartRate,
            hrSeries = parsed.hrSeries,
            hrSampleCount = parsed.hrSampleCount,
            activeCaloriesKcal = activeCalories,
            importedAtMs = now,
        )

        /**
         * Parsing ran without the lock, so another call may have stored the same bytes meanwhile;
         * re-checking here keeps one record per hash. The index is only written after the
         * track-file write has returned.
         */
        synchronized(lock) {
            val current = readIndexLocked(context)
            val existing = current.firstOrNull { it.sha256 == sha256 || it.id == id }
            if (existing != null) {
                return ImportResult.Duplicate(existing)
            }
            val trackFile = getTrackFile(context, record)
            writeBytesAtomically(trackFile, bytes)
            // The index is kept ordered by start time; listInRange sorts again on read.
            val updated = (current + record).sortedBy { it.startTimeMs }
            writeIndexLocked(context, updated)
        }

        /**
         * Runs after the lock is released, so cache resets and broadcasts never happen while the
         * index is held.
         */
        notifyDataChanged(context)
        val samples = parsed.samples
        /**
         * The sync runs only inside the running app and is launched asynchronously, so importBytes
         * returns Imported without waiting for it. The application context is captured so the
         * coroutine holds no shorter-lived context.
         */
        if (GBApplication.appInstance != null) {
            val appContext = context.applicationContext
            if (appContext != null) {
                VitaBridgeImportedWorkoutHcBridge.scope.launch {
                    VitaBridgeImportedWorkoutHcBridge.writeBackBestEffort(appContext, record, samples)
                }
            }
        }
        return ImportResult.Imported(record)
    }

    /**
     * Returns records overlapping [rangeStartMs, rangeEndMs): a workout ending exactly at
     * rangeStartMs is included, and one starting exactly at rangeEndMs is not. The index is read
     * fresh on every call.
     */
    fun listInRange(
        context: Context,
        rangeStartMs: Long,
        rangeEndMs: Long,
    ): List<ImportedWorkoutRecord> = synchronized(lock) {
        readIndexLocked(context)
            .filter { it.endTimeMs >= rangeStartMs && it.startTimeMs < rangeEndMs }
            .sortedBy { it.startTimeMs }
    }

    /**
     * Resolves where a record's copy lives and creates the import and tracks directories as a side
     * effect; the file itself may not exist.
     */
    fun getTrackFile(
        context: Context,
        record: ImportedWorkoutRecord,
    ): File {
        val dir = File(context.filesDir, IMPORT_DIR).apply { if (!exists()) mkdirs() }
        val tracksDir = File(dir, TRACKS_DIR).apply { if (!exists()) mkdirs() }
        return File(tracksDir, record.trackFileName)
    }

    /**
     * Builds a ParsedImport from GPX bytes. Track points come from VitaBridgeWorkoutTrackLoader,
     * while title, type, source and calories come from a separate DOM pass. Returns null when
     * there are no samples, when the analyzer gives no summary, or when no valid time span exists.
     */
    private fun parseGpxImport(
        fileName: String,
        bytes: ByteArray,
    ): ParsedImport? {
        val samples = VitaBridgeWorkoutTrackLoader.parseGpxTrackSamples(bytes)
        if (samples.isEmpty()) return null

        // Metadata is optional: any failure yields all-null metadata, and the import continues on
        // the track data alone.
        val meta = runCatching {
            val dbf = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // Each parser feature is set in its own runCatching, so a parser lacking one of
                // them still parses with the others applied.
                for ((feature, enabled) in arrayOf(
                    "http://javax.xml.XMLConstants/feature/secure-processing" to true,
                    "http://apache.org/xml/features/disallow-doctype-decl" to true,
                    "http://xml.org/sax/features/external-general-entities" to false,
                    "http://xml.org/sax/features/external-parameter-entities" to false,
                )) {
                    runCatching { setFeature(feature, enabled) }
                }
            }
            val doc = dbf.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
            val root = doc.documentElement
            var creator = root.getAttribute("creator")?.trim()?.takeIf { it.isNotEmpty() }
            var metadataName: String? = null
            var authorName: String? = null
            var trackName: String? = null
            var trackType: String? = null
            var calories: Int? = null

            // Only direct children of the root are read, plus one level below metadata and trk.
            // The first non-blank value of each field wins, so a second trk cannot override the
            // first.
            val children = root.childNodes
            for (i in 0 until children.length) {
                val node = children.item(i)
                if (node.nodeType != Node.ELEMENT_NODE) continue
                val element = node as Element
                when (element.localTagName()) {
                    "extensions" -> {
                        // Root-level and track-level extensions are checked in document order; the
                        // first positive calorie value found is kept.
                        if (calories == null) calories = extractCaloriesExtension(element)
                    }
                    "metadata" -> {
                        val metaChildren = element.childNodes
                        for (j in 0 until metaChildren.length) {
                            val child = metaChildren.item(j) as? Element ?: continue
                            when (child.localTagName()) {
                                "name" -> if (metadataName == null) {
                                    metadataName = child.textContent?.trim()?.takeIf { it.isNotEmpty() }
                                }
                                "author" -> if (authorName == null) {
                                    authorName = extractAuthorName(child)
                                }
                            }
                        }
                    }
                    "trk" -> {
                        val trackChildren = element.childNodes
                        for (j in 0 until trackChildren.length) {
                            val child = trackChildren.item(j) as? Element ?: continue
                            when (child.localTagName()) {
                                "extensions" -> if (calories == null) {
                                    calories = extractCaloriesExtension(child)
                                }
                                "name" -> if (trackName == null) {
                                    trackName = child.textContent?.trim()?.takeIf { it.isNotEmpty() }
                                }
                                "type" -> if (trackType == null) {
                                    trackType = child.textContent?.trim()?.takeIf { it.isNotEmpty() }
                                }
                            }
                        }
                    }
                }
            }
            GpxMetadata(creator, authorName, metadataName, trackName, trackType, calories)
        }.getOrDefault(GpxMetadata(null, null, null, null, null, null))

        // The first analysis uses the declared type, or OTHER; the final category is settled only
        // once speed is known.
        val initialCategory = mapCategoryString(meta.type) ?: WorkoutCategory.OTHER
        var summary = VitaBridgeTrackAnalytics.analyze(samples, initialCategory) ?: return null
        val timeSpan = extractTimeSpan(
            validPoints = summary.validPoints,
            fallbackSamples = samples,
        ) ?: return null
        val (startTimeMs, endTimeMs) = timeSpan
        val elapsedSecs = ((endTimeMs - startTimeMs) / 1000.0).coerceAtLeast(1.0)
        // The speed used for inference divides distance by moving time, or by elapsed time when
        // the analyzer reported none; zero distance gives null and so OTHER. For example, 10,000 m
        // over 3,000 moving seconds is 3.33 m/s, which maps to RUNNING.
        val rawSpeed = summary.let { s ->
            s.totalDistanceMeters.takeIf { it > 0 }?.div(
                s.movingDurationSeconds.takeIf { it > 0 }?.toDouble() ?: elapsedSecs,
            )
        }
        // A declared type always beats speed inference. The analyzer reruns only when the final
        // category differs from the one used first, and the first summary is kept if the rerun
        // returns null.
        val category = mapCategoryString(meta.type) ?: inferCategoryFromSpeed(rawSpeed)
        if (category != initialCategory) {
            summary = VitaBridgeTrackAnalytics.analyze(samples, category) ?: summary
        }
        // Readings outside 30..240 bpm are dropped before averaging, taking the max and building
        // the series.
        val hrValues = ArrayList<Int>()
        for (sample in summary.validPoints) {
            val hr = sample.heartRateBpm?.takeIf { it in 30..240 } ?: continue
            hrValues.add(hr)
        }
        val resolvedSummary = summary
        // The same moving-or-elapsed rule as above, applied to the possibly re-analyzed summary.
        val movingSecs = resolvedSummary.movingDurationSeconds.takeIf { it > 0 }?.toDouble() ?: elapsedSecs
        val resolvedDistance = resolvedSummary.totalDistanceMeters.takeIf { it > 0 }
        val avgSpeed = resolvedDistance?.div(movingSecs)

        // The title prefers the trk name, then the metadata name, then one derived from the file
        // name. Elevation gain under 1 m is treated as absent.
        return ParsedImport(
            sourceLabel = normalizeSourceLabel(meta.creator ?: meta.author, SOURCE_GPX),
            title = meta.trackName?.takeIf { it.isNotBlank() }
                ?: meta.metadataName?.takeIf { it.isNotBlank() }
                ?: cleanTitleFromFileName(fileName, category),
            category = category,
            startTimeMs = startTimeMs,
            endTimeMs = endTimeMs,
            distanceMeters = resolvedDistance,
            avgSpeedMps = avgSpeed,
            elevationGainMeters = resolvedSummary.elevationGainMeters.takeIf { it >= 1.0 },
            avgCadenceSpm = resolvedSummary.avgCadenceSpm,
            avgHeartRate = hrValues.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
            maxHeartRate = hrValues.maxOrNull(),
            hrSeries = downsampleFloats(hrValues.map { it.toFloat() }),
            hrSampleCount = hrValues.size,
            activeCaloriesKcal = meta.caloriesKcal,
            samples = resolvedSummary.validPoints,
        )
    }

    /**
     * Builds a ParsedImport from FIT bytes. The first FileId, Session, Sport and Activity messages
     * supply sport, title, manufacturer and session totals. Track samples and the summary come
     * from the loader and analyzer, and session values fill in what the track cannot give. Returns
     * null when the file fails to parse or yields no samples, no summary or no usable time span.
     */
    private fun parseFitImport(
        fileName: String,
        bytes: ByteArray,
    ): ParsedImport? {
        // Any exception from FitFile.parseIncoming becomes null, which importBytes reports as
        // Invalid.
        val fitFile = runCatching { FitFile.parseIncoming(bytes) }.getOrNull() ?: return null
        val records = fitFile.dataRecords
        val fileId = records.filterIsInstance<FitFileId>().firstOrNull()
        val session = records.filterIsInstance<FitSession>().firstOrNull()
        val sport = records.filterIsInstance<FitSport>().firstOrNull()
        val activity = records.filterIsInstance<FitActivity>().firstOrNull()

        // Sport and sub-sport are taken as a pair from the same message: the session when it
        // carries field 5, otherwise the sport message.
        val sportCode = session?.getFieldByNumber(5, Int::class.javaObjectType)
            ?: sport?.getFieldByNumber(0, Int::class.javaObjectType)
        val subSport = when {
            session?.getFieldByNumber(5, Int::class.javaObjectType) != null ->
                session.getFieldByNumber(6, Int::class.javaObjectType)
            sport != null -> sport.getFieldByNumber(1, Int::class.javaObjectType)
            else -> null
        }
        // The exact sport and sub-sport pair is looked up first, then retried with sub-sport 0, so
        // an unknown sub-sport still maps to its parent sport. A missing sport code leaves the
        // category to speed inference.
        val garminSport = sportCode?.let { code ->
            val bySubSport = GarminSport.fromCodes(code, subSport ?: 0)
            (if (bySubSport.isPresent) bySubSport else GarminSport.fromCodes(code, 0)).orElse(null)
        }

        // The category comes from substrings of the activity kind's enum name, tested in this
        // order; a kind matching none yields null, which leads to speed inference later.
        val sportCategory = garminSport?.activityKind?.let { kind ->
            val kindName = kind.name
            when {
                kindName.contains("STRENGTH") || kindName.contains("WEIGHT") ||
                    kindName.contains("GYM") || kindName.contains("CORE") ||
                    kindName.contains("CALISTHENICS") -> WorkoutCategory.STRENGTH
                kindName.contains("RUN") || kindName.contains("TREADMILL") ||
                    kindName.contains("TRAIL") -> WorkoutCategory.RUNNING
                kindName.contains("CYCL") || kindName.contains("BIKE") ||
                    kindName.contains("SPIN") -> WorkoutCategory.CYCLING
                kindName.contains("WALK") || kindName.contains("HIKE") -> WorkoutCategory.WALKING
                kindName.contains("SWIM") -> WorkoutCategory.SWIMMING
                else -> null
            }
        }

        val title = activity?.getFieldByNumber(8, String::class.java)
            ?.takeIf { it.isNotBlank() }
            ?: session?.getFieldByNumber(110, String::class.java)?.takeIf { it.isNotBlank() }
            ?: sport?.getFieldByNumber(3, String::class.java)?.takeIf { it.isNotBlank() }
            ?: cleanTitleFromFileName(fileName, sportCategory ?: WorkoutCategory.OTHER)

        // Without a known sport, samples are loaded and analyzed as RUNNING; the check after speed
        // inference reruns the analysis if that guess differs from the final category.
        val samples = VitaBridgeWorkoutTrackLoader.parseFitTrackSamples(
            bytes,
            sportCategory ?: WorkoutCategory.RUNNING,
            title,
        )
        if (samples.isEmpty()) return null

        var summary = VitaBridgeTrackAnalytics.analyze(
            samples,
            sportCategory ?: WorkoutCategory.RUNNING,
        ) ?: return null

        // Track timestamps are preferred. Only when none are usable does the span come from
        // session field 2, taken as seconds, plus a duration from field 7 or else field 8. For
        // example, start 1,000 and duration 1,800.5 give 1,000,000 ms to 2,800,500 ms.
        val timeSpan = extractTimeSpan(
            validPoints = summary.validPoints,
            fallbackSamples = samples,
        ) ?: session?.let { s ->
            val start = s.getFieldByNumber(2, Long::class.javaObjectType)
            val durationSecs = s.getFieldByNumber(7, Double::class.javaObjectType)
                ?: s.getFieldByNumber(8, Double::class.javaObjectType)
            if (start != null && start > 0 && durationSecs != null && durationSecs > 0) {
                val startMs = start * 1000L
                val endMs = startMs + (durationSecs * 1000.0).toLong()
                if (endMs > startMs) Pair(startMs, endMs) else null
            } else null
        } ?: return null

        val (startTimeMs, endTimeMs) = timeSpan
        val elapsedSecs = ((endTimeMs - startTimeMs) / 1000.0).coerceAtLeast(1.0)

        // Track distance comes first, with the session field as fallback; speedEstimate only feeds
        // category inference.
        val distance = summary.totalDistanceMeters.takeIf { it > 0 }
            ?: session?.getFieldByNumber(9, Double::class.javaObjectType)?.takeIf { it > 0 }

        val sessionSpeed = session?.getFieldByNumber(124, Double::class.javaObjectType)?.takeIf { it > 0 }
            ?: session?.getFieldByNumber(14, Float::class.javaObjectType)?.toDouble()?.takeIf { it > 0 }
        val movingSecs = summary.movingDurationSeconds.takeIf { it > 0 }?.toDouble() ?: elapsedSecs
        val speedEstimate = sessionSpeed ?: distance?.div(movingSecs)

        val category = sportCategory ?: inferCategoryFromSpeed(speedEstimate)
        // Compares against RUNNING when sportCategory is null, because that is what the first
        // analysis used.
        if (category != (sportCategory ?: WorkoutCategory.RUNNING)) {
            summary = VitaBridgeTrackAnalytics.analyze(samples, category) ?: summary
        }

        // resolvedDistance may be zero; the record then falls back to the session distance, and
        // avgSpeed to the session speed.
        val resolvedDistance = summary.totalDistanceMeters
        // Prefer the speed derived from the final track summary; otherwise keep the session value
        val avgSpeed = if (resolvedDistance > 0) {
            resolvedDistance / (summary.movingDurationSeconds.takeIf { it > 0 }?.toDouble() ?: elapsedSecs)
        } else {
            sessionSpeed
        }

        val hrValues = ArrayList<Int>()
        for (sample in summary.validPoints) {
            val hr = sample.heartRateBpm?.takeIf { it in 30..240 } ?: continue
            hrValues.add(hr)
        }

        return ParsedImport(
            sourceLabel = mapGarminManufacturer(
                fileId?.getFieldByNumber(1, Int::class.javaObjectType),
                fileId?.getFieldByNumber(8, String::class.java),
            ),
            title = activity?.getFieldByNumber(8, String::class.java)?.takeIf { it.isNotBlank() }
                ?: session?.getFieldByNumber(110, String::class.java)?.takeIf { it.isNotBlank() }
                ?: sport?.getFieldByNumber(3, String::class.java)?.takeIf { it.isNotBlank() }
                ?: cleanTitleFromFileName(fileName, category),
            category = category,
            startTimeMs = startTimeMs,
            endTimeMs = endTimeMs,
            distanceMeters = resolvedDistance.takeIf { it > 0 } ?: distance,
            avgSpeedMps = avgSpeed,
            elevationGainMeters = summary.elevationGainMeters.takeIf { it >= 1.0 }
                ?: session?.getFieldByNumber(22, Int::class.javaObjectType)?.toDouble()?.takeIf { it >= 1.0 },
            avgCadenceSpm = summary.avgCadenceSpm ?: session?.getFieldByNumber(18, Int::class.javaObjectType)?.takeIf { it > 0 }?.let {
                // Only session cadence is doubled for running and walking, so 85 becomes 170; the
                // analyzer's own cadence is used unchanged.
                if (category == WorkoutCategory.RUNNING || category == WorkoutCategory.WALKING) it * 2 else it
            },
            avgHeartRate = hrValues.takeIf { it.isNotEmpty() }?.average()?.roundToInt()
                ?: session?.getFieldByNumber(16, Int::class.javaObjectType)?.takeIf { it in 30..240 },
            maxHeartRate = hrValues.maxOrNull()
                ?: session?.getFieldByNumber(17, Int::class.javaObjectType)?.takeIf { it in 30..240 },
            hrSeries = downsampleFloats(hrValues.map { it.toFloat() }),
            hrSampleCount = hrValues.size,
            activeCaloriesKcal = session?.getFieldByNumber(11, Int::class.javaObjectType)?.let {
                // Net calories are the session total minus field 196, which counts as 0 when
                // missing, and a non-positive difference falls back to the total. For example, 500
                // and 120 give 380, 500 and 600 give 500, and a total of 0 gives null so
                // importBytes estimates.
                val total = it
                val basal = session?.getFieldByNumber(196, Int::class.javaObjectType) ?: 0
                (total - basal).takeIf { net -> net > 0 } ?: total.takeIf { t -> t > 0 }
            },
            samples = summary.validPoints,
        )
    }

    /**
     * Start and end are the earliest and latest timestamps among the valid points, or among all
     * samples when no valid point has one, so sample order does not matter. Returns null when
     * there are none, when start is not positive, or when end does not exceed start, which rejects
     * a single-timestamp track.
     */
    private fun extractTimeSpan(
        validPoints: java.util.ArrayList<TrackSample>,
        fallbackSamples: List<TrackSample>,
    ): Pair<Long, Long>? {
        val validTimestamps = validPoints.mapNotNull { it.timestampMs }
        val allTimestamps = validTimestamps.ifEmpty {
            fallbackSamples.mapNotNull { it.timestampMs }
        }
        if (allTimestamps.isEmpty()) return null
        val start = allTimestamps.minOrNull() ?: return null
        val end = allTimestamps.maxOrNull() ?: return null
        if (start <= 0L || end <= start) return null
        return Pair(start, end)
    }

    /**
     * Strips directory parts for either separator, drops the last extension, turns underscores
     * into spaces and keeps at most 64 chars. For example, exports\Morning_Ride.gpx becomes
     * "Morning Ride", while ".gpx" becomes empty and falls back to the category's default title.
     */
    private fun cleanTitleFromFileName(fileName: String, category: WorkoutCategory): String {
        var name = fileName.substringAfterLast('/')
        name = name.substringAfterLast('\\')
        name = name.substringBeforeLast('.')
        name = name.replace('_', ' ').trim()
        return name.takeIf { it.isNotEmpty() }?.take(64)
            ?: when (category) {
                WorkoutCategory.CYCLING -> "Outdoor Ride"
                WorkoutCategory.RUNNING -> "Outdoor Run"
                WorkoutCategory.WALKING -> "Walk"
                WorkoutCategory.SWIMMING -> "Swim"
                WorkoutCategory.STRENGTH -> "Strength"
                WorkoutCategory.OTHER -> "Workout"
            }
    }

    /**
     * Maps free-text creator or product strings to a canonical label by case-insensitive substring
     * match, with the first match in the listed order winning. Unmatched text is returned trimmed
     * and cut to 32 chars, and null or blank input returns fallback. Because matching is by
     * substring, any longer text containing a listed word maps to that word's label.
     */
    internal fun normalizeSourceLabel(raw: String?, fallback: String): String {
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return fallback
        val lower = trimmed.lowercase()
        return when {
            "opentracks" in lower -> "OpenTracks"
            "fitotrack" in lower -> "FitoTrack"
            "runnerup" in lower -> "RunnerUp"
            "strava" in lower -> "Strava"
            "garmin" in lower -> "Garmin"
            "keep" in lower -> "Keep"
            "joyrun" in lower || "悦跑圈" in lower -> "Joyrun"
            "coros" in lower -> "Coros"
            "suunto" in lower -> "Suunto"
            "komoot" in lower -> "Komoot"
            "wahoo" in lower -> "Wahoo"
            "polar" in lower -> "Polar"
            "huawei" in lower -> "Huawei"
            "honor" in lower -> "Honor"
            "zepp" in lower || "amazfit" in lower -> "Zepp"
            else -> trimmed.take(32)
        }
    }

    /**
     * Prefers the first direct name child, and without one uses the author element's whole text. A
     * name child with blank text yields null without trying that fallback.
     */
    private fun extractAuthorName(authorElement: Element): String? {
        val children = authorElement.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i) as? Element ?: continue
            if (child.localTagName() == "name") {
                return child.textContent?.trim()?.takeIf { it.isNotEmpty() }
            }
        }
        return authorElement.textContent?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Breadth-first search of the extensions subtree for a calories, kcal or activecalories
     * element, matched by local name so any namespace prefix works. Text is parsed as a decimal
     * and rounded, so "312.6" gives 313. The first positive value wins, and matching elements are
     * not searched further inside.
     */
    private fun extractCaloriesExtension(extensionsElement: Element): Int? {
        val queue = ArrayDeque<Element>()
        queue.addLast(extensionsElement)
        while (queue.isNotEmpty()) {
            val element = queue.removeFirst()
            val children = element.childNodes
            for (i in 0 until children.length) {
                val child = children.item(i) as? Element ?: continue
                val local = child.localTagName()
                val isCalorieTag = local == "calories" ||
                    local == "kcal" ||
                    local == "activecalories"
                if (isCalorieTag) {
                    child.textContent?.trim()?.toDoubleOrNull()?.roundToInt()?.let { value ->
                        if (value > 0) return value
                    }
                } else {
                    queue.addLast(child)
                }
            }
        }
        return null
    }

    /**
     * Uses localName, or nodeName when no namespace information is present, drops any "prefix:"
     * part and lowercases with Locale.ROOT, so "gpxtpx:Calories" and "Calories" both give
     * "calories".
     */
    private fun Element.localTagName(): String {
        val raw = localName ?: nodeName
        return raw.substringAfter(':').lowercase(Locale.ROOT)
    }

    /**
     * Keyword match on the lowercased type text, tested in the listed order so earlier groups win:
     * "trail ride" contains "trail" and maps to RUNNING, and "treadmill walk" maps to RUNNING as
     * well. Blank or unmatched text returns null, so callers fall back to speed.
     */
    internal fun mapCategoryString(raw: String?): WorkoutCategory? {
        val text = raw?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
        return when {
            "run" in text || "jog" in text || "treadmill" in text || "trail" in text || "跑" in text ->
                WorkoutCategory.RUNNING
            "cycl" in text || "bike" in text || "biking" in text || "ride" in text || "mtb" in text || "骑" in text ->
                WorkoutCategory.CYCLING
            "walk" in text || "hike" in text || "hiking" in text || "走" in text || "徒步" in text ->
                WorkoutCategory.WALKING
            "swim" in text || "游" in text -> WorkoutCategory.SWIMMING
            "strength" in text || "weight" in text || "gym" in text || "力量" in text ->
                WorkoutCategory.STRENGTH
            else -> null
        }
    }

    /**
     * Thresholds are in m/s: above 5.5 is cycling, 2.1 through 5.5 is running, and above 0.3 is
     * walking. For example, 5.5 gives RUNNING, 2.0 gives WALKING and 0.3 gives OTHER.
     */
    internal fun inferCategoryFromSpeed(avgSpeedMps: Double?): WorkoutCategory = when {
        avgSpeedMps == null -> WorkoutCategory.OTHER
        avgSpeedMps > 5.5 -> WorkoutCategory.CYCLING
        avgSpeedMps >= 2.1 -> WorkoutCategory.RUNNING
        avgSpeedMps > 0.3 -> WorkoutCategory.WALKING
        else -> WorkoutCategory.OTHER
    }

    /**
     * The manufacturer code table is consulted first. An unknown or missing code falls back to the
     * product name, run through normalizeSourceLabel with itself as fallback, and then to "FIT".
     */
    private fun mapGarminManufacturer(manufacturerCode: Int?, productName: String?): String {
        val mfg = manufacturerCode
        if (mfg != null) {
            when (mfg) {
                1 -> return "Garmin"
                23 -> return "Suunto"
                32 -> return "Wahoo"
                265 -> return "iGPSPORT"
                267 -> return "Bryton"
                260 -> return "Zwift"
                289 -> return "Strava"
                304 -> return "Magene"
                294 -> return "Coros"
            }
        }
        productName?.trim()?.takeIf { it.isNotEmpty() }?.let { return normalizeSourceLabel(it, it) }
        return "FIT"
    }

    /**
     * Picks MAX_HR_SERIES evenly spaced points, keeping the first and last. For example, 100
     * values give a step of 99 / 47 ≈ 2.106, so index 1 reads source 2 and index 47 reads source
     * 99. Lists at or under the cap are returned as they are.
     */
    private fun downsampleFloats(values: List<Float>): List<Float> {
        if (values.size <= MAX_HR_SERIES) return values
        val step = (values.size - 1).toDouble() / (MAX_HR_SERIES - 1).toDouble()
        return (0 until MAX_HR_SERIES).map { index ->
            val sourceIndex = (index * step).roundToInt().coerceIn(0, values.size - 1)
            values[sourceIndex]
        }
    }

    /**
     * Returns FORMAT_FIT or FORMAT_GPX from content alone, or null. FIT is tested first by its
     * signature bytes. GPX needs both GpxParser.isGpxFile on a header with leading whitespace
     * removed and a "<gpx" tag within the first 2,048 bytes.
     */
    private fun detectExtension(bytes: ByteArray): String? {
        // FIT files carry the ".FIT" signature at header offset 8
        if (bytes.size > 13 && bytes[8] == '.'.code.toByte() && bytes[9] == 'F'.code.toByte() &&
            bytes[10] == 'I'.code.toByte() && bytes[11] == 'T'.code.toByte()
        ) {
            return FORMAT_FIT
        }
        // Input under 4 bytes cannot pass the GPX checks, so it is rejected here.
        if (bytes.size < 4) return null
        // Skip leading whitespace before handing the header to the GPX detector
        val limit = minOf(bytes.size, 64)
        var start = 0
        while (start < limit) {
            val b = bytes[start].toInt()
            if (b != ' '.code && b != '\t'.code && b != '\r'.code && b != '\n'.code) break
            start++
        }
        // With no leading whitespace the whole array is passed; otherwise a copy of up to 16 bytes
        // from the first non-whitespace byte is passed.
        val head = if (start == 0) bytes else bytes.copyOfRange(start, minOf(bytes.size, start + 16))
        return if (GpxParser.isGpxFile(head) && bytes.sniffGpx()) FORMAT_GPX else null
    }

    /**
     * Decodes up to the first 2,048 bytes as UTF-8. The retry with NULs removed lets UTF-16 text,
     * whose ASCII characters are interleaved with zero bytes, still match "<gpx".
     */
    private fun ByteArray.sniffGpx(): Boolean {
        val head = String(this, 0, minOf(size, 2048), StandardCharsets.UTF_8)
        return head.contains("<gpx", ignoreCase = true) ||
            head.replace("\u0000", "").contains("<gpx", ignoreCase = true)
    }

    /**
     * Must be called inside synchronized(lock). A missing, blank or unreadable index reads as
     * empty, and only the unreadable case is logged. Entries that are not objects or fail
     * parseRecordJson are skipped one by one.
     */
    internal fun readIndexLocked(context: Context): List<ImportedWorkoutRecord> {
        val dir = File(context.filesDir, IMPORT_DIR).apply { if (!exists()) mkdirs() }
        val indexFile = File(dir, IMPORT_INDEX_FILE)
        if (!indexFile.isFile) return emptyList()
        return runCatching {
            val text = indexFile.readText(StandardCharsets.UTF_8)
            // Because runCatching is inline, this return leaves readIndexLocked itself with an
            // empty list.
            if (text.isBlank()) return emptyList()
            val array = JSONArray(text)
            val out = ArrayList<ImportedWorkoutRecord>(array.length())
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                parseRecordJson(obj)?.let { out.add(it) }
            }
            out
        }.getOrElse {
            LOG.warn("Failed reading imported workout index", it)
            emptyList()
        }
    }

    /**
     * Rejects entries that lack id, sha256 or trackFileName, have an unknown format, or have a
     * span that is not positive and increasing. Optional doubles use NaN to mean absent. Optional
     * ints count only when the key exists and is not JSON null, which matches what
     * writeIndexLocked leaves out. Unknown category names become OTHER, and non-finite series
     * values are dropped.
     */
    private fun parseRecordJson(obj: JSONObject): ImportedWorkoutRecord? {
        val id = obj.optString("id", "").ifBlank { return null }
        val sha256 = obj.optString("sha256", "").ifBlank { return null }
        val format = obj.optString("format", "").takeIf { it == FORMAT_GPX || it == FORMAT_FIT } ?: return null
        val trackFileName = obj.optString("trackFileName", "").ifBlank { return null }
        val startTimeMs = obj.optLong("startTimeMs", 0)
        val endTimeMs = obj.optLong("endTimeMs", 0)
        if (startTimeMs <= 0 || endTimeMs <= startTimeMs) return null
        val category = runCatching { WorkoutCategory.valueOf(obj.optString("category", "OTHER")) }
            .getOrElse { WorkoutCategory.OTHER }
        val hrArray = obj.optJSONArray("hrSeries")
        val hrSeries = if (hrArray != null) {
            ArrayList<Float>(hrArray.length()).also { list ->
                for (i in 0 until hrArray.length()) {
                    val v = hrArray.optDouble(i, Double.NaN)
                    if (v.isFinite()) list.add(v.toFloat())
                }
            }
        } else {
            emptyList()
        }
        return ImportedWorkoutRecord(
            id = id,
            sha256 = sha256,
            fileName = obj.optString("fileName", trackFileName),
            format = format,
            trackFileName = trackFileName,
            sourceLabel = obj.optString("sourceLabel", format.uppercase(Locale.US)),
            title = obj.optString("title", "Workout"),
            category = category,
            startTimeMs = startTimeMs,
            endTimeMs = endTimeMs,
            distanceMeters = obj.optDouble("distanceMeters", Double.NaN).takeIf { it.isFinite() },
            avgSpeedMps = obj.optDouble("avgSpeedMps", Double.NaN).takeIf { it.isFinite() },
            elevationGainMeters = obj.optDouble("elevationGainMeters", Double.NaN).takeIf { it.isFinite() },
            avgCadenceSpm = obj.optInt("avgCadenceSpm").takeIf { obj.has("avgCadenceSpm") && !obj.isNull("avgCadenceSpm") },
            avgHeartRate = obj.optInt("avgHeartRate").takeIf { obj.has("avgHeartRate") && !obj.isNull("avgHeartRate") },
            maxHeartRate = obj.optInt("maxHeartRate").takeIf { obj.has("maxHeartRate") && !obj.isNull("maxHeartRate") },
            hrSeries = hrSeries,
            hrSampleCount = obj.optInt("hrSampleCount", hrSeries.size),
            activeCaloriesKcal = obj.optInt("activeCaloriesKcal").takeIf {
                obj.has("activeCaloriesKcal") && !obj.isNull("activeCaloriesKcal")
            },
            importedAtMs = obj.optLong("importedAtMs", 0),
        )
    }

    /**
     * Must be called inside synchronized(lock). Rewrites the whole index from records; null
     * optional fields are left out of each object, and parseRecordJson reads them back as null.
     */
    @Throws(IOException::class, JSONException::class)
    internal fun writeIndexLocked(context: Context, records: List<ImportedWorkoutRecord>) {
        val array = JSONArray()
        for (record in records) {
            val obj = JSONObject()
            obj.put("id", record.id)
            obj.put("sha256", record.sha256)
            obj.put("fileName", record.fileName)
            obj.put("format", record.format)
            obj.put("trackFileName", record.trackFileName)
            obj.put("sourceLabel", record.sourceLabel)
            obj.put("title", record.title)
            obj.put("category", record.category.name)
            obj.put("startTimeMs", record.startTimeMs)
            obj.put("endTimeMs", record.endTimeMs)
            record.distanceMeters?.let { obj.put("distanceMeters", it) }
            record.avgSpeedMps?.let { obj.put("avgSpeedMps", it) }
            record.elevationGainMeters?.let { obj.put("elevationGainMeters", it) }
            record.avgCadenceSpm?.let { obj.put("avgCadenceSpm", it) }
            record.avgHeartRate?.let { obj.put("avgHeartRate", it) }
            record.maxHeartRate?.let { obj.put("maxHeartRate", it) }
            val hrArray = JSONArray()
            for (v in record.hrSeries) hrArray.put(v.toDouble())
            obj.put("hrSeries", hrArray)
            obj.put("hrSampleCount", record.hrSampleCount)
            record.activeCaloriesKcal?.let { obj.put("activeCaloriesKcal", it) }
            obj.put("importedAtMs", record.importedAtMs)
            array.put(obj)
        }
        val bytes = array.toString().toByteArray(StandardCharsets.UTF_8)
        val dir = File(context.filesDir, IMPORT_DIR).apply { if (!exists()) mkdirs() }
        writeBytesAtomically(File(dir, IMPORT_INDEX_FILE), bytes)
    }

    /**
     * Writes to a sibling ".tmp" file, syncs it to storage, then renames it over the target, so
     * the target holds either its old content or all of the new bytes. The temp file sits in the
     * same directory so the rename stays on one filesystem. If renameTo fails, Files.move retries
     * with replace and atomic-move options and throws if that fails too.
     */
    @Throws(IOException::class)
    private fun writeBytesAtomically(outputFile: File, bytes: ByteArray) {
        outputFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
        val tempFile = File(outputFile.parentFile, "${outputFile.name}.tmp")
        FileOutputStream(tempFile).use { fos ->
            fos.write(bytes)
            fos.fd.sync()
        }
        if (!tempFile.renameTo(outputFile)) {
            Files.move(
                tempFile.toPath(),
                outputFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }
    }

    /**
     * Each cache reset and the broadcast pair run in their own runCatching, so a failure in one
     * does not stop the others. The month cache is replaced with a fresh empty map, and both local
     * broadcasts go out on the application context.
     */
    internal fun notifyDataChanged(context: Context) {
        runCatching { VitaBridgeTodaySnapshotLoader.invalidateCache() }
        runCatching { VitaBridgeCalendarSheet.monthCache = ConcurrentHashMap() }
        val appContext = runCatching { context.applicationContext ?: context }.getOrNull() ?: return
        runCatching {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                Intent("nodomain.freeyourgadget.gadgetbridge.vitabridge.ACTION_HEALTH_UPDATED"),
            )
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                Intent("nodomain.freeyourgadget.gadgetbridge.healthconnect.action.workout_sync_state_changed"),
            )
        }
    }

    /**
     * Formats each byte as two lowercase hex digits; Formatter treats a negative Byte as unsigned,
     * so -1 becomes "ff".
     */
    private fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 2)
        for (byte in this) {
            sb.append(String.format(Locale.US, "%02x", byte))
        }
        return sb.toString()
    }
}
