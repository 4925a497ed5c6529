/*
 * Serves two unrelated callbacks from one Function1 object, chosen by classId, which is set by
 * whichever constructor ran. Mode 0 parses waist, neck and hip text and, on the given coroutine
 * scope, reads recent weigh-ins with impedance from connected scales. It then estimates an anchor
 * body-fat value and a factor k, writes them to default shared preferences, resyncs, shows a toast
 * and calls onUpdated. Mode 1 turns an InstalledApp into a NotificationAppListItem.App when its
 * package is visible, and into null otherwise. The arg fields hold untyped constructor inputs that
 * invoke casts back, so each constructor's argument order must match those casts.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.widget.Toast

import androidx.core.content.edit
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.preference.PreferenceManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.InstalledApp
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListFilter
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListItem
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRules
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyCalibration
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyCalibrationResync
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.vitabridge.R

/**
 * Shared callback: 0 saves the body calibration dialog input, 1 maps an installed app
 * to a notification app list item.
 */
class VitaBridgeBodyCalibrationDialogCallback : Function1<Any?, Any?> {
    /**
     * Selects the branch in invoke: 0 runs the calibration save, and any other value runs app
     * mapping, which the first constructor selects by setting 1.
     */
    val classId: Byte
    val arg1: Any?
    val arg2: Any?
    val arg3: Any?
    val flag: Boolean
    /**
     * The meaning of arg1 to arg4 depends on classId; invoke casts each back to the type that the
     * matching constructor stored.
     */
    val arg4: Any?
    constructor(
        configs: Map<*, *>,
        visiblePackages: HashSet<*>,
        defaults: NotificationAppListItem.Defaults,
        filter: NotificationAppListFilter,
        flag: Boolean,
        selectedIcons: Set<*>,
    ) {
        // Here flag marks list items as selectable and also gates whether a package counts as
        // selected in selectedIcons.
        this.classId = 1
        this.arg1 = configs
        this.arg2 = visiblePackages
        this.arg3 = defaults
        this.flag = flag
        this.arg4 = selectedIcons
    }
    /**
     * Here flag means a hip measurement is expected, so the third text field is read only when it
     * is true.
     */
    constructor(
        flag: Boolean,
        context: Context,
        scope: LifecycleCoroutineScope,
        onUpdated: () -> Unit,
        user: VitaBridgeBodyCalibration.UserMetrics,
    ) {
        this.classId = 0
        this.flag = flag
        this.arg1 = context
        this.arg2 = scope
        this.arg3 = onUpdated
        this.arg4 = user
    }
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (classId) {
            // Returns false without saving when the first field is missing or not a number.
            // Otherwise it returns true at once while the save runs asynchronously, so true does
            // not mean the save has finished.
            0.toByte() -> {
                val context = arg1 as Context
                val scope = arg2 as LifecycleCoroutineScope
                val onUpdated = arg3 as () -> Unit
                val user = arg4 as VitaBridgeBodyCalibration.UserMetrics
                val fields = value as List<String>
                val waist = fields.getOrNull(0)
                    ?.trim()
                    ?.toFloatOrNull()
                ?: return false
                // Neck is optional: blank or non-numeric text gives null, which later removes the
                // stored neck key instead of keeping an old value; for example "  " trims to empty
                // and becomes null.
                val neck = fields.getOrNull(1)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.toFloatOrNull()
                val hip = if (flag) {
                    fields.getOrNull(2)
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.toFloatOrNull()
                } else null
                // The application context is used for preferences and resync inside the coroutine,
                // while the toast still uses the original context.
                val appCtx = context.applicationContext
                scope.launch {
                    withContext(Dispatchers.IO) {
                        // Any exception while querying devices or the database yields an empty
                        // sample list, so calibration still proceeds from the tape measurements
                        // alone.
                        val samples = runCatching {
                            val end = System.currentTimeMillis()
                            // Look back 90 days
                            val start = (end - 7776000000L).coerceAtLeast(0L)
                            val points = ArrayList<Pair<Long, VitaBridgeBodyCalibration.WeighInPoint>>()
                            // A device counts only if all three coordinator checks pass; a
                            // coordinator that throws excludes just that device rather than
                            // aborting the search.
                            val scales = GBApplication.app().deviceManagerInstance.devices.filter { device ->
                                runCatching {
                                    val coordinator = device.deviceCoordinator
                                    coordinator.getDeviceKind(device) == DeviceCoordinator.DeviceKind.SCALE &&
                                        coordinator.supportsWeightMeasurement(device) &&
                                        coordinator.supportsStandardImpedanceCalibration(device)
                                }.getOrDefault(false)
                            }
                            // Returning early here avoids opening the database when no qualifying
                            // scale is connected.
                            if (scales.isEmpty()) {
                                return@runCatching emptyList<VitaBridgeBodyCalibration.WeighInPoint>()
                            }
                            GBApplication.acquireDbReadOnly().use { handler ->
                                for (device in scales) {
                                    val provider = device.deviceCoordinator.getWeightSampleProvider(device, handler.daoSession)
                                        ?: continue
                                    for (sample in provider.getAllSamples(start, end)) {
                                        // Samples without impedance are skipped. Weight must be
                                        // finite and within 30 to 250 kg, and impedance within 150
                                        // to 1200 ohm, so a 25 kg reading or a 100 ohm reading is
                                        // dropped.
                                        val impedance = (sample as WeightSample).impedanceOhm ?: continue
                                        val weight = sample.weightKg
                                        if (!weight.isFinite() || weight !in 30f..250f) continue
                                        if (impedance.toDouble() !in 150.0..1200.0) continue
                                        points.add(sample.timestamp to VitaBridgeBodyCalibration.WeighInPoint(impedance, sample.weightKg))
                                    }
                                }
                            }
                            // Points from all scales are merged, ordered by timestamp and cut to
                            // the newest seven; with ten qualifying points, the oldest three are
                            // discarded.
                            points
                                .sortedBy { it.first }
                                .map { it.second }
                                .takeLast(7)
                        }.getOrDefault(emptyList())
                        val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx.applicationContext)
                        val currentAnchor = VitaBridgeUiHelpers.estimateAnchorBodyFatPercent(waist.toDouble(), user.heightCm.toDouble(), user.gender, neck?.toDouble(), hip?.toDouble())
                        // k is computed only when an anchor estimate exists; without one, k stays
                        // null and its stored key is removed below.
                        val k = currentAnchor?.let { VitaBridgeUiHelpers.computeCalibrationK(it.toDouble(), samples, user) }?.toFloat()
                        // Calibration is enabled and waist is always stored, while a null or
                        // non-finite neck, hip or k removes its key, so stale values from an
                        // earlier save do not survive.
                        prefs.edit {
                            putBoolean("vitabridge_body_cal_enabled", true)
                            putFloat("vitabridge_body_cal_waist_cm", waist)
                            if (neck != null && neck.isFinite()) {
                                putFloat("vitabridge_body_cal_neck_cm", neck)
                            } else {
                                remove("vitabridge_body_cal_neck_cm")
                            }
                            if (hip != null && hip.isFinite()) {
                                putFloat("vitabridge_body_cal_hip_cm", hip)
                            } else {
                                remove("vitabridge_body_cal_hip_cm")
                            }
                            if (k != null && k.isFinite()) {
                                putFloat("vitabridge_body_cal_k", k)
                            } else {
                                remove("vitabridge_body_cal_k")
                            }
                        }
                        // Called after the edit block, so it reads the values just written to
                        // prefs.
                        VitaBridgeUiHelpers.load(prefs)
                    }
                    // Runs after withContext returns on the scope's own dispatcher, so resync, the
                    // toast and onUpdated all follow the preference write.
                    VitaBridgeBodyCalibrationResync.onCalibrationChanged(appCtx)
                    GB.toast(context, context.getString(R.string.vb_body_cal_saved_toast), Toast.LENGTH_SHORT, GB.INFO, null)
                    onUpdated()
                }
                return true
            }
            else -> {
                val configs = arg1 as Map<String, NotificationAppConfig>
                val visiblePackages = arg2 as HashSet<String>
                val defaults = arg3 as NotificationAppListItem.Defaults
                val selectedIcons = arg4 as Set<String>
                val it = value as InstalledApp
                val pkg = it.packageName
                val cfg = configs[pkg]
                // Apps outside visiblePackages map to null. For visible apps, cfg may be null when
                // no config is stored and is passed through as is, and the selected argument is
                // true only when flag is set and the package is in selectedIcons.
                return if (visiblePackages.contains(pkg)) {
                    NotificationAppListItem.App(
                        pkg,
                        it.label,
                        true,
                        cfg,
                        NotificationAppRules.resolveState(cfg?.sendState, defaults.defaultAction),
                        flag,
                        flag && selectedIcons.contains(pkg),
                    )
                } else null
            }
        }
    }
}
