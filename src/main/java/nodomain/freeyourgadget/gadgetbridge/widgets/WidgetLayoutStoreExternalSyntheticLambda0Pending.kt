/*
 * Branches 10 and 18 of WidgetLayoutStoreExternalSyntheticLambda0, kept out of the build until the
 * strength-notes parser and the workout track loader build (issue 6); they go back into its when.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.VitaBridgeStrengthNotesParser
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeWorkoutTrackLoader

internal fun widgetLayoutStoreLambdaPending(classId: Int, value: Any?): Any? {
    return when (classId) {
            10 -> {
                val workout = value as UnifiedWorkout
                VitaBridgeStrengthNotesParser.parse(workout.notes, workout.notesSourcePackage)
            }
            18 -> VitaBridgeWorkoutTrackLoader.readLocalBandHeartRates(value as LongRange)
            else -> null
    }
}
