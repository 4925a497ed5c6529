/*
 * Turns a list of WorkManager job states into the activity's write-status text, then asks the
 * activity to redraw it.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.work.WorkInfo

import nodomain.freeyourgadget.vitabridge.R

internal class VitaBridgeHealthConnectActivityStatusHandler(
    private val activity: VitaBridgeHealthConnectActivity,
) : (List<WorkInfo>?) -> Unit {

    override fun invoke(workInfo: List<WorkInfo>?) {
        // A null list counts as no jobs. Only the first running job supplies the progress text, so
        // if two jobs are running the second is ignored. With no job running, any enqueued or
        // blocked job gives a waiting text, and otherwise the status is cleared to null.
        val active = (workInfo ?: emptyList()).firstOrNull {
            it.state == WorkInfo.State.RUNNING
        }
        activity.activeWriteStatus = when {
            active != null ->
                active.progress.getString("progress")
                    ?: activity.getString(R.string.vb_ui_s_329884b1)
            workInfo.orEmpty().any {
                it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED
            } -> activity.getString(R.string.vb_ui_s_250249ef)
            else -> null
        }
        activity.refreshWriteStatus()
    }
}
