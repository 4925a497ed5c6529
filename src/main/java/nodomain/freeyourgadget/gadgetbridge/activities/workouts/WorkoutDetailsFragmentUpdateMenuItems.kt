/*
 * Bundles suspending helpers that run blocking or heavy work on another dispatcher through
 * withContext, then push the results into menus, value holders, preferences and activity views.
 * Upload-menu visibility comes from a target list built on the IO dispatcher. Dashboard stats load
 * on the Default dispatcher. A Health Connect refresh reads the granted permissions on IO, then
 * updates a preference and the screen. The methods share no state and use their own context and
 * date parameters rather than the constructor's.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import android.content.Context
import android.view.SubMenu
import androidx.camera.camera2.impl.DeferredUseCaseCameraRequestControl
import androidx.core.content.edit
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnosticsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeHealthConnectActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader
import nodomain.freeyourgadget.vitabridge.R
import java.util.LinkedHashSet

class WorkoutDetailsFragmentUpdateMenuItems(private val context: Context, private val date: LocalDate, private val hasGpx: Boolean) {

    /**
     * Each upload item is visible only when its target is in the supported list, and the status
     * item is visible when any target is supported. A null menu still runs the IO lookup but
     * changes nothing.
     */
    suspend fun updateUploadMenu(menu: SubMenu?, targetId: Boolean, context: Context) {
        val supportedTargets = withContext(Dispatchers.IO) { this@WorkoutDetailsFragmentUpdateMenuItems.supportedUploadTargets(context, targetId) }
        menu?.let {
            for (target in WorkoutUploadTargets.ALL) {
                it.findItem(target.getUploadMenuItemRes())?.isVisible = supportedTargets.contains(target)
            }
        }
        menu?.findItem(R.id.activity_action_upload_status)?.isVisible = supportedTargets.isNotEmpty()
    }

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

    suspend fun loadTodaySnapshot(context: Context, date: LocalDate, targetId: Boolean) =
        VitaBridgeTodaySnapshotLoader.load(context, date, targetId)

    /**
     * Only updateUploadMenu calls this, and it does so inside the IO dispatcher.
     */
    private fun supportedUploadTargets(context: Context, targetId: Boolean): List<EndurainUploadTarget> =
        WorkoutUploadTargets.forContext(context, targetId)
}
