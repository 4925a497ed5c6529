package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.lifecycle.coroutineScope

import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.vitabridge.R

/**
 * Runs a two-step workout delete for the detail activity. With classId 0 it shows a confirmation
 * dialog. That dialog's confirm action is a new instance with classId 1. Any other classId
 * launches deleteWorkout for the workout and tag on the activity's lifecycle coroutine scope, so
 * the work ends if that lifecycle is destroyed.
 */
class VitaBridgeWorkoutDetailActivityDeleteAction(
    private val activity: VitaBridgeWorkoutDetailActivity,
    private val workout: UnifiedWorkout,
    private val tag: String,
    private val classId: Byte
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                val title = activity.getString(R.string.vb_import_delete_confirm_title)
                val message = activity.getString(R.string.vb_import_delete_confirm_message)
                val confirmLabel = activity.getString(R.string.vb_import_delete_btn)
                // The nested instance gets classId 1, so confirming the dialog deletes the workout
                // instead of prompting again.
                VitaBridgeDialogs.showConfirm(activity, title, message, confirmLabel, destructive = true,
                    onConfirm = VitaBridgeWorkoutDetailActivityDeleteAction(activity, workout, tag, 1))
            }
            else -> {
                activity.lifecycle.coroutineScope.launch {
                    activity.deleteWorkout(workout, tag)
                }
            }
        }
    }
}
