/*
 * Shows a status decision (LampDecision) on a status lamp: the lamp's look from the state, its
 * text from the label, with the count when there is one.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.vitabridge.R

fun LampState.toViewKind(): VitaBridgeStatusLampView.Kind = when (this) {
    LampState.OK -> VitaBridgeStatusLampView.Kind.OK
    LampState.WARN -> VitaBridgeStatusLampView.Kind.WARN
    LampState.ACTIVE -> VitaBridgeStatusLampView.Kind.ACTIVE
    LampState.OFF -> VitaBridgeStatusLampView.Kind.OFF
}

/** Sets the lamp to [decision]: "Warnings · 3" for a count, "Partly granted 2/5" for a count out of a total. */
fun VitaBridgeStatusLampView.bind(decision: LampDecision) {
    val text = resources.getStringArray(R.array.vb_lamp_labels)[decision.label.ordinal]
    setLamp(
        decision.state.toViewKind(),
        when {
            decision.total > 0 -> "$text ${decision.count}/${decision.total}"
            decision.count > 0 -> "$text · ${decision.count}"
            else -> text
        },
        decision.state != LampState.OFF,
    )
}
