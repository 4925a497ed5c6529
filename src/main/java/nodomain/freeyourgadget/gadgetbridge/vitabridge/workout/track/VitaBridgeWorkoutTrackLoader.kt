/*
 * Turns workout routes into lists of TrackSample from three sources: a Health Connect exercise
 * session, a locally stored activity summary resolved through its device's track provider, or raw
 * FIT/GPX bytes read from a file. The local and file paths apply the same plausibility filters to
 * each point (heart rate 30..240, positive cadence and speed, finite elevation above -20000). When
 * a track carries no heart rate at all, computeEnrichRange builds a widened time window and
 * enrichTrackHeartRates gives each timestamped point the nearest band heart rate within 90 s, read
 * from the local database or supplied by the caller. Failures are logged or swallowed and become
 * empty lists or TrackLoadResult.Unavailable; only coroutine cancellation is rethrown.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track

import android.content.Context

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord

import java.io.ByteArrayInputStream
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.CancellationException

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivityTrack
import nodomain.freeyourgadget.gadgetbridge.model.FitActivityTrackProvider
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.FitFile
import nodomain.freeyourgadget.gadgetbridge.util.gpx.GpxParser
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.gadgetbridge.vitabridge.healthConnectInit
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutDeviceResolver

import org.slf4j.LoggerFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Loads GPS tracks from Health Connect, a local Gadgetbridge DB summary, or a GPX/FIT file
 * into [TrackSample] lists, optionally filling missing heart rates from local band samples.
 */
object VitaBridgeWorkoutTrackLoader {

    private val LOG = LoggerFactory.getLogger(VitaBridgeWorkoutTrackLoader::class.java)

    /** Extension values collected from a GPX `<extensions>` subtree. */
    private data class ExtensionMetrics(val hr: Int?, val cad: Int?, val speed: Float?)

    /**
     * Reads the exercise route of a Health Connect session record and turns it into a track summary.
     * A route without heart rates is enriched with band heart rates from [readBandHeartRates].
     */
    internal suspend fun loadHealthConnectTrack(
        client: HealthConnectClient,
        recordId: String,
        category: WorkoutCategory,
        readBandHeartRates: (LongRange) -> List<Pair<Long, Int>>,
    ): TrackLoadResult {
        // Every failure path ends in Unavailable; only route data with at least one sample that
        // VitaBridgeTrackAnalytics.analyze accepts yields Loaded.
        return try {
            // Permission is checked first: without read permission for exercise sessions the
            // record isn't read at all, and the result is Unavailable rather than ConsentRequired.
            val grantedPermissions = client.permissionController.getGrantedPermissions()
            val hasRouteReadPermission =
                HealthPermission.getReadPermission(ExerciseSessionRecord::class) in grantedPermissions
            if (hasRouteReadPermission) {
                val response = client.readRecord(ExerciseSessionRecord::class, recordId)
                val record: ExerciseSessionRecord = response.record
                // Data is handled inline so heart rates can be enriched; ConsentRequired and any
                // other variant go to mapExerciseRouteResult, so its Data branch is not reached
                // from here.
                when (val routeResult = record.exerciseRouteResult) {
                    is ExerciseRouteResult.Data -> {
                        val samples = routeToSamples(routeResult.exerciseRoute)
                        // An empty route gives Unavailable before any enrichment or analysis.
                        if (samples.isEmpty()) return TrackLoadResult.Unavailable
                        // If the HC route has no heart-rate data, fill it from local Gadgetbridge
                        // band samples in the session window.
                        val enriched = if (samples.none { (it.heartRateBpm ?: 0) > 0 }) {
                            // Session bounds in epoch ms; computeEnrichRange widens them to cover
                            // every sample time plus 90 s, and a null range keeps the samples
                            // unchanged.
                            val start = record.startTime.toEpochMilli()
                            val end = record.endTime.toEpochMilli()
                            computeEnrichRange(start, end, samples)?.let { range ->
                                enrichTrackHeartRates(samples, readBandHeartRates(range))
                            } ?: samples
                        } else samples
                        // A null summary from VitaBridgeTrackAnalytics.analyze is also reported as Unavailable.
                        val summary = VitaBridgeTrackAnalytics.analyze(enriched, category)
                            ?: return TrackLoadResult.Unavailable
                        TrackLoadResult.Loaded(summary)
                    }
                    else -> mapExerciseRouteResult(routeResult, recordId, category)
                }
            } else {
                TrackLoadResult.Unavailable
            }
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch below, so cancelling the coroutine still
            // propagates instead of being turned into Unavailable.
            throw e
        } catch (e: SecurityException) {
            // A SecurityException during the read gets its own log message but the same
            // Unavailable result.
            LOG.warn("Missing HC permission reading route for {}", recordId, e)
            TrackLoadResult.Unavailable
        } catch (t: Throwable) {
            LOG.warn("Failed reading HC route for {}", recordId, t)
            TrackLoadResult.Unavailable
        }
    }

    /**
     * The route of [workout] from where it lives: its imported file, its local database summary or
     * its Health Connect session. Tracks without heart rate get band heart rates first.
     */
    suspend fun loadTrack(context: Context, workout: UnifiedWorkout): TrackLoadResult = withContext(Dispatchers.IO) {
        val samples = when {
            workout.importedTrackPath != null ->
                loadSamplesFromFile(File(workout.importedTrackPath), workout.category, workout.title)
            workout.isLocalDb -> loadSamplesFromLocalDb(context, workout)
            else -> emptyList()
        }
        if (samples.isNotEmpty()) {
            val summary = VitaBridgeTrackAnalytics.analyze(enrichIfMissingHr(samples, workout), workout.category)
            return@withContext summary?.let { TrackLoadResult.Loaded(it) } ?: TrackLoadResult.Unavailable
        }
        val recordId = workout.hcRecordId ?: return@withContext TrackLoadResult.Unavailable
        val client = healthConnectInit(context) ?: return@withContext TrackLoadResult.Unavailable
        loadHealthConnectTrack(client, recordId, workout.category, ::readLocalBandHeartRates)
    }

    /** Loads the activity track of a local DB workout through its device's track provider. */
    fun loadSamplesFromLocalDb(context: Context, workout: UnifiedWorkout): List<TrackSample> {
        // Workouts without a local summary id, or a missing application instance, give no track.
        val summaryId = workout.localSummaryId ?: return emptyList()
        val app = GBApplication.appInstance ?: return emptyList()
        try {
            // The read-only DB handle is closed by use right after the load; a missing summary row
            // gives an empty list.
            val summary = GBApplication.acquireDbReadOnly().use { db ->
                db.daoSession.baseActivitySummaryDao.load(summaryId)
            } ?: return emptyList()
            val devices = app.deviceManagerInstance.devices
            // The address stored on the workout takes precedence over the summary's own device
            // identifier.
            val deviceAddress = workout.localDeviceAddress ?: summary.device?.identifier
            // Devices are matched by address; any decision other than DEVICE_FOUND yields an empty
            // list.
            val decision = VitaBridgeWorkoutDeviceResolver.resolve(
                workout.isLocalDb,
                summaryId,
                deviceAddress,
                devices,
            ) { it.address }
            if (decision !is VitaBridgeWorkoutDeviceResolver.Decision.DEVICE_FOUND) return emptyList()
            val device = decision.device
            // The resolved device's coordinator supplies the provider, so the track format follows
            // the device type; a null track gives an empty list.
            val track = device.deviceCoordinator
                .getActivityTrackProvider(context, device)
                .getActivityTrack(summary) ?: return emptyList()
            return activityTrackToSamples(track)
        } catch (t: Throwable) {
            // Any failure is logged and falls through to the empty list below.
            LOG.warn("Failed loading local DB track for summaryId={}", summaryId, t)
        }
        return emptyList()
    }

    /**
     * Every timed point of a local DB workout's activity track, with or without a position, as the
     * series that the cloud sync sends; resolved like [loadSamplesFromLocalDb].
     */
    fun loadRawActivitySeries(context: Context, workout: UnifiedWorkout): List<RawActivitySeriesSample> {
        val summaryId = workout.localSummaryId ?: return emptyList()
        val app = GBApplication.appInstance ?: return emptyList()
        return try {
            val summary = GBApplication.acquireDbReadOnly().use { db ->
                db.daoSession.baseActivitySummaryDao.load(summaryId)
            } ?: return emptyList()
            val decision = VitaBridgeWorkoutDeviceResolver.resolve(
                workout.isLocalDb, summaryId, workout.localDeviceAddress ?: summary.device?.identifier,
                app.deviceManagerInstance.devices,
            ) { it.address }
            if (decision !is VitaBridgeWorkoutDeviceResolver.Decision.DEVICE_FOUND) return emptyList()
            val track = decision.device.deviceCoordinator
                .getActivityTrackProvider(context, decision.device)
                .getActivityTrack(summary) ?: return emptyList()
            track.allPoints.orEmpty().mapNotNull { point ->
                RawActivitySeriesSample(
                    timestampMs = point.time?.time ?: return@mapNotNull null,
                    heartRateBpm = point.heartRate.takeIf { it in 30..240 },
                    speedMps = point.speed.takeIf { it > 0f && it.isFinite() },
                    elevationMeters = point.altitude.takeIf { it > -20_000 && it.isFinite() },
                    cadenceSpm = point.cadence.takeIf { it > 0 },
                )
            }
        } catch (t: Throwable) {
            LOG.warn("Failed loading the raw activity series for summaryId={}", summaryId, t)
            emptyList()
        }
    }

    /** Loads a FIT or GPX file (at most 20 MiB), detected by content or file extension. */
    fun loadSamplesFromFile(file: File, category: WorkoutCategory, name: String): List<TrackSample> {
        // Missing paths and directories are rejected.
        if (!file.exists() || !file.isFile) return emptyList()
        val length = file.length()
        // Empty files and files over 20 MiB (20 × 1024 × 1024 = 20,971,520 bytes) are rejected
        // before being read into memory.
        if (length <= 0L || length > 20L * 1024 * 1024) return emptyList()
        // A read failure gives an empty list instead of throwing.
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return emptyList()
        val lowerName = file.name.lowercase(Locale.ROOT)
        // FIT is tried first: a file named .gpx whose bytes carry the FIT marker is parsed as FIT,
        // while a .fit name over GPX content reaches parseFitTrackSamples, which checks the marker
        // again and returns empty.
        return when {
            isFitBytes(bytes) || lowerName.endsWith(".fit") -> parseFitTrackSamples(bytes, category, name)
            hasGpxSignature(bytes) || lowerName.endsWith(".gpx") -> parseGpxTrackSamples(bytes)
            else -> emptyList()
        }
    }

    /** Fills heart rates from local band samples when the track has none. */
    fun enrichIfMissingHr(samples: List<TrackSample>, workout: UnifiedWorkout): List<TrackSample> {
        // The input list itself is returned when empty or when any sample already has a positive
        // heart rate, so existing rates are never mixed with band values.
        if (samples.isEmpty() || samples.any { (it.heartRateBpm ?: 0) > 0 }) return samples
        // The range uses the workout's own start and end; it is null when no sample has a
        // timestamp.
        val range = computeEnrichRange(workout.startTimeMs, workout.endTimeMs, samples) ?: return samples
        return enrichTrackHeartRates(samples, readLocalBandHeartRates(range))
    }

    /**
     * Assigns each timestamped sample the band heart rate at the same instant, or the nearest one
     * within 90 s. Tracks that already carry heart rates are returned unchanged.
     */
    internal fun enrichTrackHeartRates(
        samples: List<TrackSample>,
        bandHeartRates: List<Pair<Long, Int>>,
    ): List<TrackSample> {
        // Nothing to match against, or nothing to fill, returns the input unchanged.
        if (samples.isEmpty() || bandHeartRates.isEmpty()) return samples
        if (samples.any { (it.heartRateBpm ?: 0) > 0 }) return samples
        // Band values outside 30..240 are dropped, and sorting by time is required for
        // binarySearchBy below; entries sharing a millisecond stay, and an exact hit may land on
        // any of them.
        val sorted = bandHeartRates.filter { it.second in 30..240 }.sortedBy { it.first }
        if (sorted.isEmpty()) return samples
        return samples.map { sample ->
            val timestampMs = sample.timestampMs ?: return@map sample
            // A non-negative index is an exact time match, taken regardless of the 90 s limit.
            val index = sorted.binarySearchBy(timestampMs) { it.first }
            var heartRate: Int? = null
            if (index >= 0) {
                heartRate = sorted[index].second
            } else {
                // Pick the closer neighbour around the insertion point.
                val insertion = -(index + 1)
                var bestDelta = Long.MAX_VALUE
                for (candidate in listOf(insertion - 1, insertion)) {
                    if (candidate !in sorted.indices) continue
                    val delta = abs(sorted[candidate].first - timestampMs)
                    // Neighbours more than 90,000 ms away are ignored; on equal deltas the earlier
                    // entry, checked first, is kept because the comparison is strict.
                    if (delta <= 90_000L && delta < bestDelta) {
                        heartRate = sorted[candidate].second
                        bestDelta = delta
                    }
                }
            }
            // Without a neighbour in reach the sample stays without heart rate, so a track can end
            // up only partly filled.
            if (heartRate != null) sample.copy(heartRateBpm = heartRate) else sample
        }
    }

    /** Collects plausible heart rates of all HR-capable local devices within [range], sorted by time. */
    internal fun readLocalBandHeartRates(range: LongRange): List<Pair<Long, Int>> {
        val last = range.last
        val first = range.first
        // No application instance means no database and no device list, so nothing is read.
        val app = GBApplication.appInstance ?: return emptyList()
        return try {
            val devices = app.deviceManagerInstance.devices
            val heartRates = ArrayList<Pair<Long, Int>>()
            GBApplication.acquireDbReadOnly().use { db ->
                val fromSec = (first / 1000L).toInt()
                val toSec = (last / 1000L).toInt()
                // Every known device is queried, not just the one that recorded the workout, so
                // rates from several bands may be merged.
                for (device in devices) {
                    val coordinator = device.deviceCoordinator
                    if (!coordinator.supportsHeartRateMeasurement(device)) continue
                    try {
                        val provider = coordinator.getSampleProvider(device, db.daoSession) ?: continue
                        // High-resolution samples are preferred when the provider has them.
                        val bandSamples = if (provider.hasHighResData()) {
                            provider.getAllActivitySamplesHighRes(fromSec, toSec)
                        } else {
                            provider.getAllActivitySamples(fromSec, toSec)
                        }
                        for (bandSample in bandSamples) {
                            // Band timestamps are seconds; re-checking the ms value against the
                            // exact range drops samples that the truncated lower bound let in.
                            val timestampMs = bandSample.timestamp * 1000L
                            if (timestampMs in first..last && bandSample.heartRate in 30..240) {
                                heartRates.add(timestampMs to bandSample.heartRate)
                            }
                        }
                    } catch (_: Throwable) {
                        // A failing device must not stop the others.
                    }
                }
            }
            // Merging several devices breaks time order, so the combined list is sorted.
            if (heartRates.size > 1) heartRates.sortBy { it.first }
            heartRates
        } catch (_: Throwable) {
            // Any failure, including acquiring the database, yields an empty list.
            emptyList()
        }
    }

    // ---- pure mapping ----

    /** Health Connect route → TrackSamples. */
    fun routeToSamples(route: ExerciseRoute): List<TrackSample> =
        route.route.map { loc ->
            TrackSample(
                lat = loc.latitude,
                lon = loc.longitude,
                elevationMeters = loc.altitude?.inMeters?.takeIf { it.isFinite() },
                timestampMs = loc.time.toEpochMilli(),
            )
        }

    /** Health Connect route result → terminal load result. */
    fun mapExerciseRouteResult(
        routeResult: ExerciseRouteResult,
        recordId: String,
        category: WorkoutCategory,
    ): TrackLoadResult {
        // An empty route or a null summary from VitaBridgeTrackAnalytics.analyze gives Unavailable; no heart-rate
        // enrichment happens on this path.
        if (routeResult is ExerciseRouteResult.Data) {
            val samples = routeToSamples(routeResult.exerciseRoute)
            val summary = samples.takeIf(List<TrackSample>::isNotEmpty)?.let { VitaBridgeTrackAnalytics.analyze(it, category) }
            if (summary != null) {
                return TrackLoadResult.Loaded(summary)
            }
            return TrackLoadResult.Unavailable
        }
        if (routeResult is ExerciseRouteResult.ConsentRequired) {
            // The result carries the record id of the session whose route needs consent.
            return TrackLoadResult.ConsentRequired(recordId)
        }
        // Any other result variant is treated as having no route.
        return TrackLoadResult.Unavailable
    }

    /** Parses FIT bytes through Gadgetbridge's FIT track provider. */
    fun parseFitTrackSamples(bytes: ByteArray, category: WorkoutCategory, name: String): List<TrackSample> {
        // Bytes without the FIT marker are rejected before parsing.
        if (!isFitBytes(bytes)) return emptyList()
        // Any parse exception is logged and becomes an empty list.
        return runCatching {
            val fitFile = FitFile.parseIncoming(bytes)
            // A fresh summary object only carries the name and activity kind into the FIT track
            // provider.
            val summary = BaseActivitySummary()
            summary.name = name
            val kind = when (category) {
                WorkoutCategory.STRENGTH -> ActivityKind.STRENGTH_TRAINING
                WorkoutCategory.RUNNING -> ActivityKind.RUNNING
                WorkoutCategory.CYCLING -> ActivityKind.CYCLING
                WorkoutCategory.WALKING -> ActivityKind.WALKING
                WorkoutCategory.SWIMMING -> ActivityKind.SWIMMING
                // OTHER maps to the generic ACTIVITY kind; the when is exhaustive over
                // WorkoutCategory.
                WorkoutCategory.OTHER -> ActivityKind.ACTIVITY
            }
            summary.activityKind = kind.code
            activityTrackToSamples(FitActivityTrackProvider.getActivityTrack(summary, fitFile))
        }.onFailure { LOG.warn("Failed parsing FIT track bytes", it) }
            .getOrDefault(emptyList())
    }

    /**
     * Parses GPX bytes with Gadgetbridge's parser; when that yields no heart rate or cadence,
     * a DOM pass reads the track point extensions and fills the missing values.
     */
    fun parseGpxTrackSamples(bytes: ByteArray): List<TrackSample> {
        // Empty input or input failing the GPX signature check yields no samples.
        if (bytes.isEmpty() || !hasGpxSignature(bytes)) return emptyList()
        val parsed: List<TrackSample>? = runCatching {
            // Without an application instance the Gadgetbridge parser is skipped, leaving parsed
            // null so only the DOM pass is used; a null parser result or an exception does the
            // same.
            if (GBApplication.appInstance == null) return@runCatching null
            GpxParser.parseGpx(bytes)?.points?.map { point ->
                TrackSample(
                    lat = point.latitude,
                    lon = point.longitude,
                    elevationMeters = point.altitude.takeIf { it > -20_000 && it.isFinite() },
                    timestampMs = point.time?.time,
                    heartRateBpm = point.heartRate.takeIf { it in 30..240 },
                    cadenceSpm = point.cadence.takeIf { it > 0 },
                    speedMps = point.speed.takeIf { it > 0f && it.isFinite() },
                )
            }
        }.getOrNull()
        // The parser result is returned as is when empty or when any point has a heart rate or
        // cadence; only a non-empty track with neither triggers the DOM pass, and speed alone
        // doesn't count.
        if (parsed != null && (parsed.isEmpty() || parsed.any { it.heartRateBpm != null || it.cadenceSpm != null })) {
            return parsed
        }

        // Any failure in the DOM pass makes it an empty list.
        val domSamples: List<TrackSample> = runCatching {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = true
            // Each parser feature is set in its own runCatching, so a factory that rejects one
            // still gets the others.
            runCatching { factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true) }
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
            // Track points are first looked up in any namespace; the plain tag-name lookup is a
            // fallback when that finds none.
            var trackPoints = document.getElementsByTagNameNS("*", "trkpt")
            if (trackPoints.length <= 0) {
                trackPoints = document.getElementsByTagName("trkpt")
            }
            val samples = ArrayList<TrackSample>(trackPoints.length)
            for (i in 0 until trackPoints.length) {
                // Points without numeric lat and lon are skipped, so the DOM count can differ from
                // the parser's.
                val element = trackPoints.item(i) as? Element ?: continue
                val latitude = element.getAttribute("lat").toDoubleOrNull() ?: continue
                val longitude = element.getAttribute("lon").toDoubleOrNull() ?: continue
                var elevation: Double? = null
                var timestamp: Long? = null
                var heartRate: Int? = null
                var cadence: Int? = null
                var speed: Float? = null
                val children = element.childNodes
                for (j in 0 until children.length) {
                    val child = children.item(j)
                    if (child.nodeType != Node.ELEMENT_NODE) continue
                    // Child tags are matched by local name, prefix stripped and lowercased; with
                    // several extensions blocks, later ones overwrite only the values they
                    // contain.
                    when ((child.localName ?: child.nodeName).substringAfter(':').lowercase(Locale.ROOT)) {
                        "time" -> timestamp = parseIsoTimestampMs(child.textContent?.trim())
                        "ele" -> elevation = child.textContent?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }
                        "extensions" -> {
                            val metrics = parseExtensionValues(child)
                            metrics.hr?.let { heartRate = it }
                            metrics.cad?.let { cadence = it }
                            metrics.speed?.let { speed = it }
                        }
                    }
                }
                samples.add(TrackSample(latitude, longitude, elevation, timestamp, heartRate, cadence, speed))
            }
            samples
        }.getOrDefault(emptyList())

        // With no parser result, the DOM samples are the answer even when empty.
        if (parsed == null) return domSamples
        // Index-wise merging needs equal counts; otherwise the DOM result wins unless it is empty.
        // Example: parser 100 points, DOM 98 because two lacked numeric lat → the 98 DOM samples
        // are returned.
        if (domSamples.size != parsed.size) return domSamples.ifEmpty { parsed }
        // With equal counts the parser's values are kept and only its null fields are filled from
        // the DOM point at the same index; latitude and longitude always come from the parser.
        return parsed.mapIndexed { index, sample ->
            val domSample = domSamples[index]
            sample.copy(
                elevationMeters = sample.elevationMeters ?: domSample.elevationMeters,
                timestampMs = sample.timestampMs ?: domSample.timestampMs,
                heartRateBpm = sample.heartRateBpm ?: domSample.heartRateBpm,
                cadenceSpm = sample.cadenceSpm ?: domSample.cadenceSpm,
                speedMps = sample.speedMps ?: domSample.speedMps,
            )
        }
    }

    /**
     * Points without a location are dropped; altitude must be finite and above -20000, heart rate
     * in 30..240, cadence positive and speed positive and finite, otherwise that field is null.
     */
    private fun activityTrackToSamples(track: ActivityTrack): List<TrackSample> {
        // A null point list yields an empty result.
        val points = track.allPoints ?: return emptyList()
        return points.mapNotNull { point ->
            val location = point.location ?: return@mapNotNull null
            TrackSample(
                lat = location.latitude,
                lon = location.longitude,
                elevationMeters = point.altitude.takeIf { it > -20_000 && it.isFinite() },
                timestampMs = point.time?.time,
                heartRateBpm = point.heartRate.takeIf { it in 30..240 },
                cadenceSpm = point.cadence.takeIf { it > 0 },
                speedMps = point.speed.takeIf { it > 0f && it.isFinite() },
            )
        }
    }

    /** Workout window widened to cover all sample timestamps, plus 90 s on each side. */
    private fun computeEnrichRange(startMs: Long, endMs: Long, samples: List<TrackSample>): LongRange? {
        // Example: workout 10,000..70,000 ms with samples at 5,000..80,000 gives min 5,000 and max
        // 80,000, so the range is -85,000..170,000.
        val timestamps = samples.mapNotNull { it.timestampMs }
        if (timestamps.isEmpty()) return null
        // The non-null assertions can't fail because timestamps was checked to be non-empty.
        val from = minOf(startMs, timestamps.minOrNull()!!) - 90_000L
        val to = maxOf(endMs, timestamps.maxOrNull()!!) + 90_000L
        // A reversed pair of bounds yields null instead of an empty range.
        return if (from <= to) from..to else null
    }

    /** Breadth-first search of an extensions subtree for heart rate, cadence and speed. */
    private fun parseExtensionValues(extensions: Node): ExtensionMetrics {
        // Breadth-first from the extensions node, so shallower matches are seen before deeper
        // ones.
        val queue = ArrayDeque<Node>()
        queue.addLast(extensions)
        var hr: Int? = null
        var cad: Int? = null
        var speed: Float? = null
        while (queue.isNotEmpty()) {
            val children = queue.removeFirst().childNodes
            for (i in 0 until children.length) {
                val child = children.item(i)
                if (child.nodeType != Node.ELEMENT_NODE) continue
                // Matched hr, cad and speed elements aren't descended into; every other element is
                // queued, so values inside wrapper elements at any depth are found, and the last
                // valid value in breadth-first order wins, while out-of-range values never
                // overwrite.
                when ((child.localName ?: child.nodeName).substringAfter(':').lowercase(Locale.ROOT)) {
                    "hr", "heartrate" ->
                        parseNumericInt(child.textContent)?.takeIf { it in 30..240 }?.let { hr = it }
                    "cad", "cadence" ->
                        parseNumericInt(child.textContent)?.takeIf { it > 0 }?.let { cad = it }
                    "speed" ->
                        child.textContent?.trim()?.toFloatOrNull()
                            ?.takeIf { it.isFinite() && it >= 0f }
                            ?.let { speed = it }
                    else -> queue.addLast(child)
                }
            }
        }
        // Each field stays null when no valid element was found.
        return ExtensionMetrics(hr, cad, speed)
    }

    private fun parseIsoTimestampMs(text: String?): Long? {
        // Blank or missing text gives null.
        val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Tried in order: Instant, then OffsetDateTime for explicit offsets, then a zone-less
        // LocalDateTime read as UTC; text none of them accept gives null.
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
    }

    private fun parseNumericInt(text: String?): Int? {
        val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Integers parse directly and decimals are rounded, e.g. "72.6" gives 73; infinite or NaN
        // values and non-numbers give null.
        return value.toIntOrNull() ?: value.toDoubleOrNull()?.takeIf { it.isFinite() }?.roundToInt()
    }

    /** FIT files carry ".FIT" at offset 8 of the header. */
    private fun isFitBytes(bytes: ByteArray): Boolean =
        bytes.size > 13 &&
            bytes[8] == '.'.code.toByte() &&
            bytes[9] == 'F'.code.toByte() &&
            bytes[10] == 'I'.code.toByte() &&
            bytes[11] == 'T'.code.toByte()

    private fun hasGpxSignature(bytes: ByteArray): Boolean {
        // The unmodified bytes are tried first.
        if (GpxParser.isGpxFile(bytes)) return true
        var index = 0
        // Only spaces, tabs, CR and LF within the first 64 bytes are skipped.
        val limit = minOf(bytes.size, 64)
        while (index < limit) {
            val byte = bytes[index].toInt()
            if (byte != 0x20 && byte != 0x09 && byte != 0x0D && byte != 0x0A) break
            index++
        }
        // No leading whitespace means the direct check already decided; input that is whitespace
        // to its end is rejected.
        if (index == 0 || index >= bytes.size) return false
        // Only a window of up to 16 bytes after the whitespace is checked, e.g. two newlines
        // before the XML declaration give index 2 and bytes 2..17.
        return GpxParser.isGpxFile(bytes.copyOfRange(index, minOf(bytes.size, index + 16)))
    }

}
