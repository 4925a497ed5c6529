/*
 * Models each delivery result as one of four sealed cases, so a `when` over a DeliveryOutcome can
 * cover them all without an else branch.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

sealed class DeliveryOutcome {
    data class Success(
        val details: String,
        val httpCode: Int? = null
    ) : DeliveryOutcome()

    /**
     * Both failure cases carry a reason, an optional HTTP code and an error kind that defaults to
     * UNKNOWN.
     */
    data class RetryableFailure(
        val reason: String,
        val httpCode: Int? = null,
        val errorKind: SinkErrorKind = SinkErrorKind.UNKNOWN
    ) : DeliveryOutcome()

    data class PermanentFailure(
        val reason: String,
        val httpCode: Int? = null,
        val errorKind: SinkErrorKind = SinkErrorKind.UNKNOWN
    ) : DeliveryOutcome()

    /**
     * Carries only a reason, with no HTTP code or error kind.
     */
    data class Skipped(val reason: String) : DeliveryOutcome()
}
