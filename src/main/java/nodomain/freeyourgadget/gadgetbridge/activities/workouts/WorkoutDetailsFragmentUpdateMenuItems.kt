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
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader
import nodomain.freeyourgadget.vitabridge.R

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

    suspend fun loadTodaySnapshot(context: Context, date: LocalDate, targetId: Boolean) =
        VitaBridgeTodaySnapshotLoader.load(context, date, targetId)

    /**
     * Only updateUploadMenu calls this, and it does so inside the IO dispatcher.
     */
    private fun supportedUploadTargets(context: Context, targetId: Boolean): List<EndurainUploadTarget> =
        WorkoutUploadTargets.forContext(context, targetId)
}
