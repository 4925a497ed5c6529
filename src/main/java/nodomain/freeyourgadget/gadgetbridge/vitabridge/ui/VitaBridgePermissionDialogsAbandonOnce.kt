/*
 * The same once-only guard as a Kotlin function: invoking it sets the shared settled flag and runs
 * onAbandon, unless the flag was already set.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import kotlin.jvm.internal.Ref

class VitaBridgePermissionDialogsAbandonOnce(
    private val settled: Ref.BooleanRef,
    private val onAbandon: Runnable?,
) : Function0<Unit> {
    override fun invoke() {
        if (!settled.element) {
            settled.element = true
            onAbandon?.run()
        }
    }
}
