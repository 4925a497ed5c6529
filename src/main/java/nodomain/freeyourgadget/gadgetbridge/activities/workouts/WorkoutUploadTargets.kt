/*
 * The services workouts can be uploaded to, and those a workout can go to now: the services the
 * user is logged in to.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalServiceRegistry
import nodomain.freeyourgadget.gadgetbridge.externalservices.endurain.EndurainService
import nodomain.freeyourgadget.vitabridge.R

object WorkoutUploadTargets {
    @JvmField
    val ALL: List<EndurainUploadTarget> = listOf(
        EndurainUploadTarget(EndurainService.ID, 0, R.id.activity_action_upload_endurain),
    )

    /**
     * The targets whose service the user is logged in to; a Wanderer target (a trail) also needs
     * a workout with a GPS track ([hasGpx]).
     */
    fun forContext(context: Context, hasGpx: Boolean): List<EndurainUploadTarget> = ALL.filter { target ->
        ExternalServiceRegistry.byId(target.service)?.isLoggedIn(context) == true && (target.classId.toInt() == 0 || hasGpx)
    }
}
