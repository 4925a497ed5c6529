/*
 * Defines the result of mapping a sync status: a lamp kind and lamp value plus a status key with
 * its arguments.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

internal object VitaBridgeHcStatusMapper {

    enum class LampKind {
        OK,
        ACTIVE,
        WARN,
        OFF,
        IDLE,
    }

    /**
     * Pairs the lamp display with a status key and its arguments.
     */
    data class Result(
        val kind: LampKind,
        val lampValue: String,
        val statusKey: String,
        val statusArgs: List<String>,
    ) {
        // Warning result for an unavailable state, without status arguments.
        constructor(lampValue: String) : this(LampKind.WARN, lampValue, "unavailable", emptyList())
    }
}
