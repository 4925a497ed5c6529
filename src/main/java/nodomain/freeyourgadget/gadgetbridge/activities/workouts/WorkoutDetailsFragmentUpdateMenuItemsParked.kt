/*
 * The suspend helpers of WorkoutDetailsFragmentUpdateMenuItems that other screens own: the
 * camera2 repeating-request update (CameraX library code, which the real library serves), the
 * dashboard stats of a workout list of the larger program (WorkoutListViewModel), the diagnostics
 * refresh, whose member (applyDiagnosticsSetting) that screen doesn't have, and the Health Connect
 * refresh, a second form of that screen's permission result handler (its permissionLauncher
 * callback). They go back into WorkoutDetailsFragmentUpdateMenuItems with their owners.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import androidx.camera.camera2.impl.DeferredUseCaseCameraRequestControl
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnosticsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeHealthConnectActivity
import nodomain.freeyourgadget.vitabridge.R
import java.util.LinkedHashSet

// WorkoutDetailsFragmentUpdateMenuItems, after updateUploadMenu:
    /**
     * Suspends until the asynchronous repeating-request update completes, and returns its awaited
     * result.
     */
    suspend fun updateRepeatingRequest(camera2CameraControlImpl: DeferredUseCaseCameraRequestControl, targetId: Boolean, set: LinkedHashSet<*>?) =
        camera2CameraControlImpl.getOrCreateImpl().updateRepeatingRequestAsync(set, targetId).await()

    /**
     * On success the stats holder gets the loaded value. On any Exception the error holder gets a
     * message built from the exception's localized text, and the stats holder is left unchanged.
     */
    suspend fun loadDashboardStats(viewModel: WorkoutListViewModel, summaryId: List<*>, targetId: Boolean) {
        val isDashboardLoading = viewModel._isDashboardLoading
        try {
            val dashboardStats = withContext(Dispatchers.Default) {
                WorkoutListViewModel.DashboardStats.load(summaryId)
            }
            viewModel._dashboardStats.setValue(dashboardStats)
        } catch (e: Exception) {
            WorkoutListViewModel.LOG.error("Error loading dashboard stats", e)
            viewModel._error.setValue("Error loading dashboard stats: " + e.localizedMessage)
        } finally {
            // The loading flag is cleared only when targetId is false, whether or not the load
            // failed. With true it keeps its current value.
            if (!targetId) {
                isDashboardLoading.setValue(false)
            }
        }
    }

    suspend fun handleDiagnostics(activity: VitaBridgeDiagnosticsActivity, summary: String, targetSummaryTag: Boolean) {
        activity.handleFailure {
            activity.applyDiagnosticsSetting(summary, targetSummaryTag)
        }
    }

    suspend fun refreshHealthConnect(healthConnectActivity: VitaBridgeHealthConnectActivity, healthConnectRequiredPermissions: Set<*>?, targetId: Boolean) {
        val refreshHealthStatus = withContext(Dispatchers.IO) {
            healthConnectActivity.loadGrantedPermissions()
        }

        // Fall back to the passed permissions when none could be read
        val permissionsResult = HealthConnectPermissionManager.handlePermissionsResult(healthConnectActivity, refreshHealthStatus ?: healthConnectRequiredPermissions)

        // With targetId true, success stores health_connect_enabled as true and failure shows a
        // toast. With false, neither happens.
        if (targetId && permissionsResult.success) {
            VitaBridgeHealthConnectActivity.getPrefs().edit {
                putBoolean("health_connect_enabled", true)
            }
        }
        if (targetId && !permissionsResult.success) {
            healthConnectActivity.toast(healthConnectActivity.getString(R.string.vb_ui_s_0e6078cd))
        }
        // These three refreshes run on every path, after any preference write.
        healthConnectActivity.updateEnabledSwitch()
        healthConnectActivity.refreshPermissionAction()
        healthConnectActivity.refreshHealthStatus()
    }

