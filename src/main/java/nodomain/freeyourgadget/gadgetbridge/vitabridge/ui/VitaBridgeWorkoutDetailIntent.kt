/*
 * The Intent that opens VitaBridgeWorkoutDetailActivity for one workout, reached as
 * VitaBridgeWorkoutDetailActivity.createIntent(context, workout).
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent

import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout

// Intent that opens the detail screen for the given workout.
fun VitaBridgeWorkoutDetailActivity.Companion.createIntent(context: Context, workout: UnifiedWorkout) = Intent(context, VitaBridgeWorkoutDetailActivity::class.java).apply {
    // The detail screen must read the workout back under this same extra key.
    putExtra("vb_extra_workout", workout)
}
