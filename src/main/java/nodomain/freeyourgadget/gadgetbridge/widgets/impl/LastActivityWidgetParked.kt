/*
 * The part of LastActivityWidget.onClick that opens a workout summary of a device in the workout
 * screens of the larger program (WorkoutDetailsActivity, ActivitySummariesActivity after a device
 * chooser), which this program does not have; it goes back at the end of onClick once they build.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import nodomain.freeyourgadget.gadgetbridge.activities.ActivitySummariesActivity
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.WorkoutDetailsActivity
import org.jsoup.select.NodeTraversor

// LastActivityWidget.onClick, after the unified-workout case:
        // Looks the device up again by address at click time, because the Workout stores only the
        // address.
        val device = workout?.run { GBApplication.app().deviceManagerInstance.getDeviceByAddress(deviceAddress) }
        if (workout != null && device != null)
            context.startActivity(
                Intent(context, WorkoutDetailsActivity::class.java).apply {
                    // Passes the summary id and the device found at click time.
                    putExtra("workout_id", workout.id)
                    putExtra("device", device)
                })
        else
            NodeTraversor.chooseDevice(context, editor, this) { chosen: GBDevice ->
                context.startActivity(
                    Intent(context, ActivitySummariesActivity::class.java).putExtra("device", chosen))
            }
