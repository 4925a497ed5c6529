/*
 * Shared helpers for the sync screens and workers. They lock cloud delivery, refresh devices and
 * Health Connect before an event is sent, build event envelopes and daily export file names,
 * schedule the cloud backfill job and turn raw values into display strings. The body-composition
 * functions form a chain: estimateAnchorBodyFatPercent gives a tape-measure body fat figure,
 * computeCalibrationK sets it against rawLbmKg over recent weigh-ins to get a factor k, and load
 * reads the stored factor and measurements back from preferences. The coordinator's delivery mutex
 * and the preferences are the only shared state; everything else is computed per call.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract

import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlin.math.log10
import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractPreferenceFragment
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.DateTimeUtils
import nodomain.freeyourgadget.gadgetbridge.util.UriUtils
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectSyncWorker
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeHealthConnectActivity
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeUiHelpers {

    /**
     * Runs block while holding VitaBridgeSyncCoordinator.deliveryMutex, so only one delivery runs
     * at a time across callers. The kotlinx Mutex is not reentrant, so calling this again from
     * inside block suspends forever.
     */
    internal suspend fun <T> withCloudDeliveryLock(block: suspend () -> T): T {
        return VitaBridgeSyncCoordinator.deliveryMutex.withLock {
            block()
        }
    }

    /**
     * Starts a data fetch on every eligible device, waits briefly while they are busy, then asks
     * Health Connect to sync. The whole body sits in runCatching, so any failure is logged as a
     * warning and never reaches the caller.
     */
    suspend fun refreshSourcesBestEffort(context: Context, skipAddress: String?) {
        val dispatched = mutableListOf<GBDevice>()
        runCatching {
            val devices = GBApplication.app().deviceManagerInstance.devices
            for (device in devices) {
                // Scales are skipped, and so are devices that are not initialised and the device
                // whose address is skipAddress.
                if (VitaBridgeScalePowerManager.isScaleDevice(device)) continue
                if (!device.isInitialized || device.address == skipAddress) continue
                // A coordinator that throws while being asked counts as not supporting data
                // fetching. A device already busy is left alone so its running operation is not
                // disturbed.
                val supports = runCatching {
                    device.deviceCoordinator.supportsDataFetching(device)
                }.getOrDefault(false)
                if (!supports || device.isBusy) continue
                // Each dispatch is wrapped on its own, so a throwing device is dropped from the
                // wait list without stopping the loop over the others.
                val started = runCatching {
                    GBApplication.deviceService(device).onFetchRecordedData(7149)
                    true
                }.getOrDefault(false)
                if (started) dispatched.add(device)
            }
            // Give the fetches a short while to finish before Health Connect is synced.
            var waited = 0
            // At most 12 rounds of 400 ms, about 4.8 s in total. The counter also advances when
            // nothing is busy, so once every dispatched device is idle the remaining rounds pass
            // without delay.
            while (waited < 12) {
                if (dispatched.any { it.isBusy }) {
                    delay(400)
                }
                waited++
            }
            if (GBApplication.getPrefs().getBoolean("health_connect_enabled", false)) {
                // A non-null busy reason from the guard means a Health Connect sync is not
                // requested this time.
                val busyReason = VitaBridgeHealthConnectSyncGuard.checkBusyReason(context)
                if (busyReason == null) {
                    val workRequest = OneTimeWorkRequest.Builder(
                        HealthConnectSyncWorker::class.java
                    ).setInputData(
                        workDataOf("initial_sync" to false)
                    ).build()
                    // KEEP leaves an already queued or running pre-event sync in place instead of
                    // adding a second one. The 2 s delay gives the worker a head start but does
                    // not wait for it to finish.
                    WorkManager.getInstance(context).enqueueUniqueWork(
                        "HealthConnectSyncWorker_PreEvent",
                        ExistingWorkPolicy.KEEP,
                        workRequest
                    )
                    delay(2000)
                }
            }
        }.onFailure { VitaBridgeEventWorker.LOG.warn("Pre-event source refresh failed best-effort", it) }
    }

    /**
     * Each call draws a fresh random UUID, so building the same event twice gives two different
     * event ids. occurredAt and sentAt are both rendered in zoneId, whose id is also sent as
     * timeZone.
     */
    fun buildEventEnvelope(
        event: String,
        occurredAt: Instant,
        device: GBDevice?,
        data: Map<String, Any?>,
        zoneId: ZoneId,
        sentAt: Instant,
    ): VitaBridgeEnvelope = VitaBridgeEnvelope(
        deliveryId = UUID.randomUUID().toString(),
        kind = "event",
        app = AppInfo("vitabridge", "0.1.0-beta.2", 260),
        event = EventPayload(
            type = event,
            occurredAt = VitaBridgeJson.formatTimestamp(occurredAt, zoneId, null),
            device = device?.let {
                EventDeviceInfo(
                    name = it.aliasOrName,
                    type = runCatching {
                        // The device kind is the lower-cased enum name; if the coordinator throws,
                        // "unknown" is sent instead.
                        it.deviceCoordinator.getDeviceKind(it).name.lowercase()
                    }.getOrDefault("unknown"),
                )
            },
            payload = data,
        ),
        sentAt = VitaBridgeJson.formatTimestamp(sentAt, zoneId, null),
        timezone = zoneId.id,
    )

    fun buildDailyFileName(instant: Instant, zoneId: ZoneId): String {
        // The date is taken in zoneId, so near midnight the same instant can land in different
        // daily files for different zones.
        return VitaBridgeSafExporter.DATE_FMT.format(instant.atZone(zoneId)) + ".jsonl"
    }

    internal fun buildPeriodSummaryCell(
        id: VitaBridgeTodayLayoutEngine.TodayCardId,
        context: Context,
        label: String,
        value: Float?,
    ): MetricKpiCell {
        // A missing value shows as "--"; present values go through formatMetric and metricUnit for
        // the same card id.
        val formatted = value?.let { formatMetric(id, it) } ?: "--"
        return MetricKpiCell(label, formatted, metricUnit(id, context))
    }

    fun cancel(context: Context) {
        // Uses the same unique work name as enqueue, so it stops whichever backfill is queued or
        // running.
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork("VitaBridgeCloudBackfill")
    }

    /**
     * REPLACE cancels any backfill already queued or running and starts this one with the given
     * range and resume flag. It runs only while a network connection is available.
     */
    fun enqueue(context: Context, range: String, resume: Boolean) {
        val request = OneTimeWorkRequest.Builder(VitaBridgeCloudBackfillWorker::class.java)
            .setInputData(workDataOf("range" to range, "resume" to resume))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag("VitaBridgeCloudBackfill")
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "VitaBridgeCloudBackfill",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun currentUserMetrics(): VitaBridgeBodyCalibration.UserMetrics {
        val prefs = GBApplication.getPrefs()
        val alias = prefs.getString("mi_user_alias", "gadgetbridge-user") ?: "gadgetbridge-user"
        val gender = prefs.getInt("activity_user_gender", 0)
        val height = prefs.getInt("activity_user_height_cm", 175)
        val weight = prefs.getInt("activity_user_weight_kg", 70)
        val dob = prefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        val sleepGoalMinutes = prefs.getInt("activity_user_sleep_duration_minutes", 420)
        val stepGoal = prefs.getInt("fitness_goal", 8000)
        val caloriesBurnt = prefs.getInt("activity_user_calories_burnt", 350)
        val distanceMeters = prefs.getInt("activity_user_distance_meters", 5000)
        val activeTimeMinutes = prefs.getInt("activity_user_activetime_minutes", 60)
        val standingGoal = prefs.getInt("activity_user_goal_standing_hours", 12)
        val waterGoal = prefs.getInt("activity_user_goal_hydration_ml", 2000)
        val stepLength = prefs.getInt("activity_user_step_length_cm", 0)
        // Age is whole years from the stored birth date to today, clamped to 12..100. A null date,
        // or any exception while computing it, gives 28.
        val ageYears = runCatching {
            dob?.let { Period.between(it, LocalDate.now()).years.coerceIn(12, 100) } ?: 28
        }.getOrDefault(28)
        return VitaBridgeBodyCalibration.UserMetrics(
            gender = gender,
            heightCm = if (height >= 1) height else 175,
            ageYears = ageYears,
        )
    }

    /**
     * Derives the scale factor k that makes the impedance-based lean mass agree with an anchor
     * body fat percentage. Returns null when the anchor is outside 3..50 %, when no usable
     * weigh-in remains or when rawLbmKg gives nothing usable.
     */
    fun computeCalibrationK(
        anchorBodyFatPercent: Double,
        weightPoints: List<VitaBridgeBodyCalibration.WeighInPoint>,
        metrics: VitaBridgeBodyCalibration.UserMetrics,
    ): Double? {
        if (!anchorBodyFatPercent.isFinite() || anchorBodyFatPercent !in 3.0..50.0) return null
        // Only weigh-ins with weight in 30..250 kg and impedance in 150..1200 ohm count, and of
        // those just the last seven in list order. The list order is therefore taken to be oldest
        // first.
        val recent = weightPoints.filter {
            it.weightKg.isFinite() && it.weightKg in 30f..250f &&
                it.impedanceOhm in 150..1200
        }.takeLast(7)
        if (recent.isEmpty()) return null
        val avgWeight = recent.map { it.weightKg.toDouble() }.average()
        val avgImpedance = recent.map { it.impedanceOhm }.average()
        val bfRatio = 1.0 - anchorBodyFatPercent / 100.0
        val tbwkg = rawLbmKg(metrics.gender, metrics.heightCm.toDouble(), avgWeight, metrics.ageYears, avgImpedance)
        if (tbwkg == null || tbwkg <= 0.0) return null
        // Lean mass implied by the anchor divided by the formula's lean mass. Example: 20 % on an
        // 80 kg average gives 64 kg; if tbwkg is 60 kg, k is about 1.067, inside the 0.85..1.25
        // clamp.
        val k = (avgWeight * bfRatio) / tbwkg
        return k.coerceIn(0.85, 1.25)
    }

    /**
     * Lean body mass from bioimpedance; an unknown gender averages both formulas.
     */
    fun rawLbmKg(
        gender: Int,
        heightCm: Double,
        weightKg: Double,
        ageYears: Int,
        impedanceOhm: Double,
    ): Double? {
        // Inputs outside 100..240 cm, 30..250 kg or 150..1200 ohm return null rather than an
        // extrapolated value. An age outside 12..100 is replaced with 28 instead of rejecting the
        // call.
        if (!heightCm.isFinite() || heightCm !in 100.0..240.0 ||
            !weightKg.isFinite() || weightKg !in 30.0..250.0 ||
            !impedanceOhm.isFinite() || impedanceOhm !in 150.0..1200.0
        ) return null
        val age = ageYears.takeIf { it in 12..100 }?.toDouble() ?: 28.0
        // Height squared over impedance. Example: 180 cm at 500 ohm gives 32400 / 500 = 64.8.
        val hm2 = (heightCm * heightCm) / impedanceOhm
        val lbm = when (gender) {
            // With 80 kg, age 30 and hm2 64.8, gender 0 gives 16.4 + 34.34 - 3.6 + 3.5 ≈ 50.6 kg,
            // and gender 1 gives 16.4 + 41.28 - 5.4 + 12.5 ≈ 64.8 kg.
            0 -> 0.205 * weightKg + 0.53 * hm2 - 0.12 * age + 3.5
            1 -> 0.205 * weightKg + 0.637 * hm2 - 0.18 * age + 12.5
            else -> {
                val female = 0.53 * hm2 + 0.205 * weightKg - 0.12 * age + 3.5
                val male = 0.205 * weightKg + 0.637 * hm2 - 0.18 * age + 12.5
                0.5 * (female + male)
            }
        }
        // Results of 10 kg or less, or non-finite ones, become null, which computeCalibrationK
        // treats as failure.
        return lbm.takeIf { it.isFinite() && it > 10.0 }
    }

    /**
     * Circumference-based body fat estimate; falls back to a height/waist ratio
     * when the neck (and for women the hip) measurement is missing.
     */
    fun estimateAnchorBodyFatPercent(
        waistCm: Double,
        heightCm: Double,
        gender: Int,
        neckCm: Double?,
        hipCm: Double?,
    ): Double? {
        // Height and waist are required and must be in 100..240 cm and 40..200 cm, or null is
        // returned. A neck or hip value out of range is dropped to null, which moves the estimate
        // to the ratio fallback instead of failing the call.
        if (!heightCm.isFinite() || heightCm !in 100.0..240.0 ||
            !waistCm.isFinite() || waistCm !in 40.0..200.0
        ) return null
        val neck = neckCm?.takeIf { it.isFinite() && it in 20.0..70.0 }
        val hip = hipCm?.takeIf { it.isFinite() && it in 50.0..200.0 }
        // Gender 0 uses the estimate with hip, gender 1 the one with neck only, and any other
        // value averages the two.
        val bfp = when (gender) {
            0 -> estimateAnchorBodyFatPercentFemaleEstimate(waistCm, heightCm, neck, hip)
            1 -> estimateAnchorBodyFatPercentMaleEstimate(neck, waistCm, heightCm)
            else -> {
                val male = estimateAnchorBodyFatPercentMaleEstimate(neck, waistCm, heightCm)
                val female = estimateAnchorBodyFatPercentFemaleEstimate(waistCm, heightCm, neck, hip)
                0.5 * (male + female)
            }
        }
        if (!bfp.isFinite()) return null
        // The clamp to 3..50 % keeps every result inside the range computeCalibrationK accepts as
        // an anchor.
        return bfp.coerceIn(3.0, 50.0)
    }

    private fun estimateAnchorBodyFatPercentMaleEstimate(
        neckCm: Double?,
        waistCm: Double,
        heightCm: Double,
    ): Double {
        // The log formula is used only when the waist exceeds the neck by more than 5 cm. Example:
        // waist 90, neck 40, height 180 gives an exponent of about 1.0569 and 495 / 1.0569 - 450 ≈
        // 18.4 %.
        if (neckCm != null && waistCm - neckCm > 5.0) {
            val densityExponent = 1.0324 -
                0.19077 * log10(waistCm - neckCm) +
                0.15456 * log10(heightCm)
            // An exponent at or below 0.2 would make 495 / exponent very large or negative, so it
            // also falls back to the ratio.
            if (densityExponent > 0.2) {
                return 495.0 / densityExponent - 450.0
            }
        }
        // Fallback from the height-to-waist ratio alone: 180 cm height with a 90 cm waist gives 64
        // - 40 = 24 %.
        return 64.0 - 20.0 * (heightCm / waistCm)
    }

    private fun estimateAnchorBodyFatPercentFemaleEstimate(
        waistCm: Double,
        heightCm: Double,
        neckCm: Double?,
        hipCm: Double?,
    ): Double {
        // Both neck and hip are needed for the log formula; otherwise the ratio fallback is used.
        // With 180 cm height and a 90 cm waist that fallback gives 76 - 40 = 36 %.
        if (neckCm != null && hipCm != null && waistCm + hipCm - neckCm > 5.0) {
            val densityExponent = 1.29579 -
                0.35004 * log10(waistCm + hipCm - neckCm) +
                0.22100 * log10(heightCm)
            if (densityExponent > 0.2) {
                return 495.0 / densityExponent - 450.0
            }
        }
        return 76.0 - 20.0 * (heightCm / waistCm)
    }

    /**
     * Returns the text carried by each outcome variant; it may be null, so callers must handle a
     * missing description.
     */
    fun describeOutcome(outcome: DeliveryOutcome): String? = when (outcome) {
        is DeliveryOutcome.Success -> outcome.details
        is DeliveryOutcome.PermanentFailure -> outcome.reason
        is DeliveryOutcome.RetryableFailure -> outcome.reason
        is DeliveryOutcome.Skipped -> outcome.reason
    }

    fun formatCount(count: Int): String {
        // Locale.US fixes the grouping separator to a comma whatever the device locale, so 12345
        // becomes "12,345".
        return String.format(Locale.US, "%,d", count)
    }

    fun formatDecimal(value: Float): String {
        // Always one decimal with a dot: 3.14159 becomes "3.1" and 2f becomes "2.0".
        return String.format(Locale.US, "%.1f", value)
    }

    /**
     * Builds a readable description of the chosen export target. Tree URIs also show today's daily
     * file name from buildDailyFileName, while single-document URIs use the legacy file text.
     */
    fun formatLocationSummary(
        context: Context,
        uriString: String,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String {
        // A blank URI gives an empty string rather than the not-selected text that
        // formatShortTarget returns.
        if (uriString.isBlank()) return ""
        val uri = Uri.parse(uriString)
        var location = UriUtils.resolveLocationSummary(context, uriString).trim()
        val isGoogleDrive = uriString.contains("google.android.apps.docs", ignoreCase = true)
        val internalStorage = context.getString(R.string.vb_r2_hc_saf_internal_storage)
        val googleDrive = context.getString(R.string.vb_r2_hc_saf_google_drive)
        // The primary shared-storage prefix is swapped for the localised internal-storage label.
        // Example: "/storage/emulated/0/Download/Vita" becomes "<label>/Download/Vita".
        if (location.startsWith("/storage/emulated/0/")) {
            location = internalStorage + "/" + location.removePrefix("/storage/emulated/0/")
        } else if (location == "/storage/emulated/0") {
            location = internalStorage
        } else if (isGoogleDrive && location.isNotBlank() && !location.startsWith("content://") &&
            !location.contains("encoded=")
        ) {
            location = "$googleDrive / $location"
        } else if (isGoogleDrive) {
            location = googleDrive
        } else if (location.isBlank() || location.startsWith("content://")) {
            // No readable path: fall back to the last segment of the document id.
            val decoded = Uri.decode(uriString)
            // The URI is decoded first so an encoded colon becomes ':'. Example:
            // ".../tree/primary%3AVita" decodes to ".../tree/primary:Vita", giving "Vita".
            location = decoded.substringAfterLast('/').substringAfterLast(':')
            if (location.isBlank()) {
                location = context.getString(R.string.vb_r2_hc_saf_selected_folder)
            }
        }
        if (DocumentsContract.isTreeUri(uri)) {
            return context.getString(
                R.string.vb_r2_hc_saf_tree_summary,
                location,
                buildDailyFileName(now, zoneId),
            )
        }
        return context.getString(R.string.vb_r2_hc_saf_legacy_file_summary, location)
    }

    /**
     * Gives a short label for the export target, such as a folder name or the Drive label, with
     * names cut to 24 characters. The Drive checks come before the storage-path check here, the
     * reverse of formatLocationSummary.
     */
    fun formatShortTarget(context: Context, uriString: String): String {
        if (uriString.isBlank()) {
            return context.getString(R.string.vb_r2_hc_saf_not_selected)
        }
        val location = UriUtils.resolveLocationSummary(context, uriString).trim()
        val isGoogleDrive = uriString.contains("google.android.apps.docs", ignoreCase = true)
        val localFolder = context.getString(R.string.vb_r2_hc_saf_local_folder)
        if (isGoogleDrive && location.isNotBlank() && !location.startsWith("content://") &&
            !location.contains("encoded=")
        ) {
            return context.getString(R.string.vb_r2_hc_saf_google_drive_sub, location)
        }
        if (isGoogleDrive) {
            return context.getString(R.string.vb_r2_hc_saf_google_drive)
        }
        if (location.startsWith("/storage/emulated/0/")) {
            val relative = location.removePrefix("/storage/emulated/0/")
            val name = relative.substringAfterLast('/')
            // A path ending in '/' leaves an empty last segment and falls through to the generic
            // local-folder label.
            if (name.isNotBlank()) return name
        } else {
            if (location.isNotBlank() && !location.startsWith("content://")) {
                return location.substringAfterLast('/').take(24)
            }
            val decoded = Uri.decode(uriString)
            val name = decoded.substringAfterLast('/').substringAfterLast(':').take(24)
            if (name.isNotBlank()) return name
        }
        return localFolder
    }

    fun formatSingleSinkStatus(
        context: Context,
        prefs: VitaBridgePrefs,
        sinkKey: String,
        fallback: String,
    ): String {
        val sharedPrefs = prefs.prefs
        // Status is stored per sink under keys ending in sinkKey. The fallback is shown only when
        // both the time and the status are missing; a status without a time shows "-" in place of
        // the time.
        val lastSyncMs = sharedPrefs.getLong("vitabridge_last_sync_ms_$sinkKey", 0L)
        val status = sharedPrefs.getString("vitabridge_last_sync_status_$sinkKey", "") ?: ""
        if (lastSyncMs <= 0L && status.isBlank()) return fallback
        val time = if (lastSyncMs > 0L) DateTimeUtils.formatDateTime(Date(lastSyncMs)) else "-"
        return "[$time] $status"
    }

    /**
     * Chooses a minutes-only, hours-only or hours-and-minutes resource. Example: 45 uses minutes
     * only, 120 uses hours only and 125 gives 2 h 5 min. Zero gives the minutes form with 0.
     */
    fun formatSleepTotalDuration(context: Context, totalMinutes: Int): String {
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        if (hours == 0) {
            return context.getString(R.string.vb_r2_dtl_dur_m, minutes) ?: "$minutes \u5206"
        }
        if (minutes == 0) {
            return context.getString(R.string.vb_r2_dtl_dur_h, hours) ?: "$hours \u5c0f\u65f6"
        }
        return context.getString(R.string.vb_r2_dtl_dur_hm, hours, minutes)
            ?: "$hours \u5c0f\u65f6 $minutes \u5206"
    }

    /**
     * Short hex digest of a device address (first 6 bytes of its SHA-256).
     */
    fun hashAddress(address: String?): String {
        // Null or blank addresses give "" instead of a hash, so they cannot be told apart.
        if (address == null || address.isBlank()) return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(address.toByteArray(Charsets.UTF_8))
        // Six bytes give 12 lowercase hex characters. Each byte is formatted as two hex digits.
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }

    fun load(preferences: SharedPreferences): VitaBridgeBodyCalibration.StoredCalibration {
        // When calibration is turned off, every stored value is ignored and all fields are null,
        // even if preferences still hold them.
        if (!preferences.getBoolean("vitabridge_body_cal_enabled", false)) {
            return VitaBridgeBodyCalibration.StoredCalibration(false, null, null, null, null)
        }
        // NaN is the default for an unset key, and any non-finite stored value also becomes null.
        val waist = preferences.getFloat("vitabridge_body_cal_waist_cm", Float.NaN).takeIf { it.isFinite() }
        val neck = preferences.getFloat("vitabridge_body_cal_neck_cm", Float.NaN).takeIf { it.isFinite() }
        val hip = preferences.getFloat("vitabridge_body_cal_hip_cm", Float.NaN).takeIf { it.isFinite() }
        val k = preferences.getFloat("vitabridge_body_cal_k", Float.NaN).takeIf { it.isFinite() }
        return VitaBridgeBodyCalibration.StoredCalibration(true, k, waist, neck, hip)
    }

    fun load(context: Context): VitaBridgeBodyCalibration.StoredCalibration {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return load(preferences)
    }

    internal fun metricUnit(id: VitaBridgeTodayLayoutEngine.TodayCardId, context: Context): String {
        // Units are picked by the enum's ordinal, so reordering TodayCardId changes which card
        // gets which unit. Unlisted ordinals get no unit.
        return when (id.ordinal) {
            1 -> "bpm"
            3 -> "ms"
            4 -> context.getString(R.string.vb_r2_dtl_unit_steps) ?: "\u6b65"
            5 -> "km"
            6 -> context.getString(R.string.vb_r2_dtl_unit_min) ?: "\u5206\u949f"
            8, 9 -> "%"
            else -> ""
        }
    }

    internal fun formatMetric(id: VitaBridgeTodayLayoutEngine.TodayCardId, value: Float): String {
        return when (id.ordinal) {
            // Ordinal 2 treats the value as minutes and shows hours:minutes. Example: 125.4 rounds
            // to 125 and shows "2:05".
            2 -> {
                val totalMinutes = value.roundToInt()
                String.format(Locale.US, "%d:%02d", totalMinutes / 60, totalMinutes % 60)
            }
            // Ordinal 5 keeps one decimal. Every other card is rounded to a whole number with
            // grouping, so 12345.6 shows "12,346".
            5 -> formatDecimal(value)
            else -> formatCount(value.roundToInt())
        }
    }

    fun progressData(
        state: String,
        range: String,
        uploaded: Int,
        total: Int,
        currentMonth: String?,
        earliestKnown: String,
        errorMessage: String,
    ): Data {
        // Only a "completed" state reports 100; otherwise the value is capped at 99. Example: 45
        // of 50 gives 90, and 50 of 50 still running gives 99. The Long product keeps uploaded *
        // 100 from overflowing Int.
        val percent = when {
            state == "completed" -> 100
            total > 0 -> ((uploaded * 100L) / total).toInt().coerceIn(0, 99)
            else -> 0
        }

        return workDataOf(
            "state" to state,
            "range" to range,
            "uploaded" to uploaded,
            "total" to total,
            "percent" to percent,
            "current_month" to currentMonth,
            "earliest_date" to earliestKnown,
            "error_message" to errorMessage
        )
    }

    /**
     * Wires the Health Connect grant and lookback preferences, then fills in the grant summary
     * asynchronously.
     */
    fun bindUnifiedHealthConnectStatus(
        fragment: AbstractPreferenceFragment,
        prefs: VitaBridgePrefs,
        scope: LifecycleCoroutineScope,
    ) {
        val grantPreference = fragment.findPreference<Preference>("vitabridge_grant_hc_read")
        // Clicking the grant entry opens the Health Connect preferences screen; returning true
        // marks the click as handled.
        grantPreference?.setOnPreferenceClickListener {
            fragment.requireContext().startActivity(
                Intent(fragment.requireContext(), VitaBridgeHealthConnectActivity::class.java)
            )
            true
        }

        val lookbackPreference = fragment.findPreference<EditTextPreference>("vitabridge_initial_lookback_days")
        lookbackPreference?.let {
            it.setOnBindEditTextListener { editText ->
                editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
            }
            // The first summary comes from the stored setting; later summaries come from the
            // change listener below.
            it.summary = fragment.getString(
                R.string.vitabridge_sync_lookback_summary,
                prefs.initialLookbackDays.toString(),
            )
            it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue ->
                val value = (newValue as? String)?.toIntOrNull()?.coerceIn(1, 30) ?: 7
                pref.summary = fragment.getString(R.string.vitabridge_sync_lookback_summary, value.toString())
                true
            }
        }

        grantPreference?.let {
            // The permission summary needs suspend Health Connect calls, so it runs in the
            // lifecycle scope and is written once it returns.
            scope.launch {
                it.summary = VitaBridgeUiHelpers.buildPermissionSummary(fragment.requireContext())
            }
        }
    }

    /** The cloud outlet's "Sync now": one sync of the cloud alone. */
    suspend fun syncNow(): VitaBridgeSyncCoordinator.SyncRunSummary =
        VitaBridgeSyncCoordinator(GBApplication.getContext()).runSync(sendToWebhook = false, sendToSaf = false, sendToCloud = true)

    /** Where the file outlet wrote, as the user sees its folder. */
    class MirroredFile(val displayPath: String)

    /** The file outlet's "export now": one sync of the file outlet alone; its folder, or null when nothing was written. */
    suspend fun mirrorNow(context: Context): MirroredFile? {
        VitaBridgeSyncCoordinator(context.applicationContext).runSync(sendToWebhook = false, sendToSaf = true, sendToCloud = false)
        val health = VitaBridgeHealthStore(context).getSinkHealth("saf")
        return if (health.needsAttention || health.lastSuccessMs <= 0) null
        else MirroredFile(formatLocationSummary(context, VitaBridgePrefs(context).safTreeUri))
    }

    /** The webhook's "push now": one sync of the webhook alone; whether the receiver took it. */
    suspend fun pushWebhookNow(context: Context): Boolean {
        VitaBridgeSyncCoordinator(context.applicationContext).runSync(sendToWebhook = true, sendToSaf = false, sendToCloud = false)
        val health = VitaBridgeHealthStore(context).getSinkHealth("webhook")
        return !health.needsAttention && health.lastSuccessMs > 0
    }

    /** Shows on pref how many Health Connect read permissions are granted. */
    suspend fun refreshGrantHcReadPreference(fragment: AbstractPreferenceFragment, pref: Preference) {
        pref.summary = buildPermissionSummary(fragment.requireContext())
    }

    /**
     * "Sync now" of one outlet's settings screen: runs the sync of the chosen outlets in the
     * fragment's lifecycle, then calls onComplete and shows the messages.
     */
    fun runManualSingleSinkSync(
        fragment: PreferenceFragmentCompat,
        onComplete: () -> Unit,
        runWebhook: Boolean,
        runSaf: Boolean,
    ) {
        fragment.lifecycleScope.launch {
            VitaBridgeUiHelpersRunManualSingleSinkSync1(fragment, onComplete, runWebhook, runSaf).invoke()
        }
    }

    suspend fun buildPermissionSummary(context: Context): String {
        // When no client can be created, only the unavailable text is shown.
        val client = healthConnectInit(context)
            ?: return context.getString(R.string.vitabridge_hc_unavailable)

        // If reading the granted permissions throws, it counts as none granted, so the summary
        // reports 0 of the total.
        val granted = try {
            client.permissionController.getGrantedPermissions()
        } catch (_: Throwable) {
            emptySet()
        }

        val total = VitaBridgeHealthReader.SUPPORTED_RECORD_TYPES.size
        // Counts only the supported record types whose read permission is granted; other granted
        // permissions do not count.
        val grantedCount = VitaBridgeHealthReader.SUPPORTED_RECORD_TYPES.count {
            granted.contains(HealthPermission.getReadPermission(it))
        }

        val backgroundSupported = runCatching {
            client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }.getOrDefault(false)
        // When background reading is not available, the result is the not-applicable text even if
        // that permission is held. When it is available, the text shows whether the background
        // read permission is granted.
        val backgroundState = when {
            !backgroundSupported -> context.getString(R.string.vitabridge_bg_supported_na)
            granted.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND") ->
                context.getString(R.string.vitabridge_bg_supported_yes)
            else -> context.getString(R.string.vitabridge_bg_supported_no)
        }

        return context.getString(R.string.vitabridge_grant_hc_read_status, grantedCount, total, backgroundState)
    }


}
