/*
 * The Health Connect permissions the app asks for (read for every record type it syncs, write for
 * every record type it exports, background read) and the bookkeeping of what was granted: the
 * last granted set is kept in preferences for when the live set can't be read.
 */
package nodomain.freeyourgadget.gadgetbridge.util.healthconnect

import android.content.Context
import androidx.core.content.edit
import androidx.health.connect.client.permission.HealthPermission
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthConnectMaintenance
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthReader
import org.slf4j.LoggerFactory

object HealthConnectPermissionManager {
    val LOG = LoggerFactory.getLogger(HealthConnectPermissionManager::class.java)

    /** The kinds of device data exported to Health Connect, each with its own sync cursor. */
    enum class HealthConnectDataType {
        STEPS, SLEEP, VO2_MAX, HEART_RATE_VARIABILITY, WEIGHT, BODY_COMPOSITION, BLOOD_OXYGEN,
        BODY_TEMPERATURE, RESPIRATORY_RATE, RESTING_HEART_RATE, BASAL_METABOLIC_RATE, BLOOD_GLUCOSE,
        BLOOD_PRESSURE, HYDRATION, WORKOUT_ROUTE,
    }

    data class PermissionsResult(val success: Boolean, val granted: Set<String>)

    @Suppress("UNUSED_PARAMETER")
    fun getRequiredHealthConnectPermissions(context: Context): Set<String> =
        VitaBridgeHealthReader.SUPPORTED_RECORD_TYPES.map { HealthPermission.getReadPermission(it) }.toSet() +
            HealthConnectDataType.entries.flatMap { VitaBridgeHealthConnectMaintenance.recordClassesForDataType(it) }
                .map { HealthPermission.getWritePermission(it) } +
            HealthPermission.PERMISSION_WRITE_EXERCISE_ROUTE +
            HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND

    /** Stores the granted set; succeeds when it holds every required permission. */
    fun handlePermissionsResult(context: Context, granted: Set<*>?): PermissionsResult {
        val grantedSet = granted.orEmpty().filterIsInstance<String>().toSet()
        GBApplication.getPrefs().preferences.edit {
            putStringSet("health_connect_last_granted_permissions", grantedSet)
        }
        val success = grantedSet.containsAll(getRequiredHealthConnectPermissions(context))
        LOG.info("Health Connect permissions granted: {} of them, all required: {}", grantedSet.size, success)
        return PermissionsResult(success, grantedSet)
    }

    /** Whether the app must ask for the Health Connect permissions again (after its sync states were cleared). */
    fun setHealthConnectPermissionResetNeeded(context: Context, needed: Boolean) {
        GBApplication.getPrefs().preferences.edit { putBoolean("health_connect_permission_reset_needed", needed) }
    }
}
