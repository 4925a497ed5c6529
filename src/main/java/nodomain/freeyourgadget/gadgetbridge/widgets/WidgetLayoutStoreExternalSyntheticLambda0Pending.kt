/*
 * Branch 18 of WidgetLayoutStoreExternalSyntheticLambda0, kept out of the build until the workout
 * track loader builds (issue 6); it goes back into its when.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeWorkoutTrackLoader

internal fun widgetLayoutStoreLambdaPending(classId: Int, value: Any?): Any? {
    return when (classId) {
            18 -> VitaBridgeWorkoutTrackLoader.readLocalBandHeartRates(value as LongRange)
            else -> null
    }
}
