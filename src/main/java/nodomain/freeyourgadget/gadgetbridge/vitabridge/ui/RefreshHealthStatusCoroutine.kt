/*
 * Drives one coroutine body for the Health Connect screen, picked by classId, as a resumable state
 * machine. On the first call to invokeSuspend it starts the suspending work with itself as the
 * continuation and returns COROUTINE_SUSPENDED if that work suspends. The later call then takes
 * the value from the result. The started flag is the only state shared between the two calls. For
 * the status branch, it turns the granted permission set into a grouped "granted/total" count, a
 * status text and a lamp kind on the activity.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSyncCoordinator
import nodomain.freeyourgadget.vitabridge.R

// classId 0 refreshes the permission status UI, 1..4 read the granted permissions, any other value runs a sync.
class RefreshHealthStatusCoroutine(
    @JvmField val activity: VitaBridgeHealthConnectActivity,
    continuation: Continuation<Any?>?,
    @JvmField val classId: Byte) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    /**
     * False on the first entry into invokeSuspend and true on the resumed entry, so the second
     * call reads the awaited value instead of starting the work again.
     */
    @JvmField var started = false

    /**
     * Builds a fresh instance with the same activity and classId, so every run starts with started
     * set to false.
     */
    public override fun create(`object`: Any?, completion: Continuation<*>): Continuation<Unit> {
        return RefreshHealthStatusCoroutine(activity, completion as Continuation<Any?>, classId)
    }

    /**
     * Casts p1 to CoroutineScope, then runs the first step of a new instance with a successful
     * Unit result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(
            p1 as CoroutineScope,
            p2 as Continuation<*>
        ) as RefreshHealthStatusCoroutine).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        val suspendReturn = COROUTINE_SUSPENDED
        when (classId) {
            0.toByte() -> {
                val pair: Pair<Set<String>?, Boolean>
                if (started) {
                    // Resumed path: getOrThrow either rethrows a failure from the IO work or
                    // yields the (granted set, availability) pair.
                    pair = `$result`.getOrThrow() as Pair<Set<String>?, Boolean>
                } else {
                    `$result`.getOrThrow()
                    started = true
                    // Runs the check on Dispatchers.IO, passing this coroutine as the
                    // continuation, so a suspension re-enters invokeSuspend later with the pair.
                    val outcome = suspend {
                        withContext(
                            Dispatchers.IO,
                            `VitaBridgeUpdateUi$checkManually$1`(activity, null, 8.toByte()) as suspend CoroutineScope.() -> Any?
                        )
                    }.startCoroutineUninterceptedOrReturn(this)
                    if (outcome === suspendReturn) {
                        return suspendReturn
                    }
                    pair = outcome as Pair<Set<String>?, Boolean>
                }

                val granted = pair.first
                val availReady = pair.second

                val required = nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager.getRequiredHealthConnectPermissions(activity)
                // Don't go through the generic grouping noise for BACKGROUND
                val readWrite = required - "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
                // Groups read/write pairs by data type. For example,
                // "android.permission.health.READ_STEPS" becomes "READ_STEPS" and then "STEPS",
                // and WRITE_STEPS joins the same group. A name without '.' is kept whole.
                val groups = readWrite.groupBy { perm -> perm.substringAfterLast('.', perm).removePrefix("READ_").removePrefix("WRITE_") }

                // A group counts only when every permission in it is granted. With READ_STEPS
                // granted but WRITE_STEPS not, STEPS is not counted.
                val grantedReadWrite = groups.values.count { group -> group.all { perm -> granted?.contains(perm) == true } }
                // Also true when only the background permission is granted, since required still
                // contains it.
                val anyRequiredGranted = granted?.any { perm -> perm in required } == true
                val hasBackgroundGranted = granted?.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND") == true

                val availText = if (!availReady) activity.getString(R.string.vb_ui_s_19b44fb4) else if (hasBackgroundGranted) activity.getString(R.string.vb_ui_s_d78cde07) else activity.getString(R.string.vb_ui_s_b9004e6f)

                val size = groups.size
                // With 3 groups and 2 complete, this gives WARN with "2/3", key "partial" and args
                // [2, 3, 1]. A null granted set, meaning the permissions are unknown, gets the
                // dash result instead.
                val permResult = if (granted != null) {
                    if (size <= 0) {
                        VitaBridgeHcStatusMapper.Result("0/0")
                    } else if (grantedReadWrite == 0) {
                        VitaBridgeHcStatusMapper.Result(VitaBridgeHcStatusMapper.LampKind.WARN, "0/$size", "missing", listOf(size))
                    } else if (grantedReadWrite >= size) {
                        VitaBridgeHcStatusMapper.Result(VitaBridgeHcStatusMapper.LampKind.OK, "$grantedReadWrite/$size", "ready", listOf(grantedReadWrite, size))
                    } else {
                        VitaBridgeHcStatusMapper.Result(VitaBridgeHcStatusMapper.LampKind.WARN, "$grantedReadWrite/$size", "partial", listOf(grantedReadWrite, size, size - grantedReadWrite))
                    }
                } else {
                    VitaBridgeHcStatusMapper.Result("\u2014")
                }

                // Any status key not listed here falls through to the last text.
                val statusStr = when (permResult.statusKey) {
                    "unavailable" -> activity.getString(R.string.vb_ui_s_af4d7a21) + " · " + activity.getString(R.string.vb_ui_s_ede20535)
                    "missing" -> activity.getString(R.string.vb_ui_s_0e6078cd) + " · " + activity.getString(R.string.vb_ui_s_ede20535)
                    "partial" -> activity.getString(R.string.vb_ui_s_762ec4b3) + " · " + activity.getString(R.string.vb_ui_s_ede20535)
                    "ready" -> activity.getString(R.string.vb_ui_s_f2afde89)
                    else -> activity.getString(R.string.vb_ui_s_e6caba5d)
                }

                // The lamp value and availability suffix are left out only for the "unavailable"
                // key.
                val lampText = if (permResult.statusKey == "unavailable") {
                    ""
                } else {
                    activity.getString(R.string.vb_r2_hc_act_perm_suffix, permResult.lampValue, availText)
                }

                activity.permissionStatus.text = statusStr + lampText
                // Maps the mapper's lamp kinds one-to-one onto the view's lamp kinds.
                val kind = when (permResult.kind) {
                    VitaBridgeHcStatusMapper.LampKind.OK -> VitaBridgeStatusLampView.Kind.OK
                    VitaBridgeHcStatusMapper.LampKind.ACTIVE -> VitaBridgeStatusLampView.Kind.ACTIVE
                    VitaBridgeHcStatusMapper.LampKind.WARN -> VitaBridgeStatusLampView.Kind.WARN
                    VitaBridgeHcStatusMapper.LampKind.OFF -> VitaBridgeStatusLampView.Kind.OFF
                    VitaBridgeHcStatusMapper.LampKind.IDLE -> VitaBridgeStatusLampView.Kind.IDLE
                }
                activity.permissionLamp.setLamp(kind, permResult.lampValue, false)

                // Grants are passed on only when they are known and the integration is enabled in
                // the app. If none of the required permissions is granted, the integration is
                // switched off.
                if (granted != null && VitaBridgeHealthConnectActivity.isEnabledInApp()) {
                    nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager.handlePermissionsResult(activity, granted)
                    if (!anyRequiredGranted) {
                        activity.disableIntegration()
                    }
                }

                return Unit
            }
            1.toByte(), 2.toByte(), 3.toByte(), 4.toByte() -> {
                // Resumed path: returns the value from readPermissions, or rethrows its failure.
                if (started) {
                    return `$result`.getOrThrow()
                }
                `$result`.getOrThrow()
                started = true
                // started is set before launching, so the resumed call returns the result directly
                // instead of reading the permissions again.
                return suspend { activity.readPermissions() }.startCoroutineUninterceptedOrReturn(this)
            }
            else -> {
                if (started) {
                    return `$result`.getOrThrow()
                }
                `$result`.getOrThrow()
                // The coordinator is built from the application context rather than from the
                // activity itself.
                val coordinator = VitaBridgeSyncCoordinator(activity.applicationContext)
                started = true
                // The result of runSync is returned as is, either right away or through the
                // resumed call once started is true.
                return suspend { coordinator.runSync(false, false, false) }.startCoroutineUninterceptedOrReturn(this)
            }
        }
    }
}
