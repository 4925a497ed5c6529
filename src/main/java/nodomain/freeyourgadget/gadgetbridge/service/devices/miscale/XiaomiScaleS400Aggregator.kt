/*
 * Pairs a scale's low packet with the next high packet into one weigh-in and suppresses repeated
 * weigh-ins. A low packet is held in pendingLow until a high packet arrives. Each high packet
 * consumes it, merging the two when timing, weight and profile agree, and otherwise building a
 * weigh-in from the high packet alone. Every result then goes through emitIfFresh, which compares
 * it with the last emitted weigh-in.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.miscale

/**
 * Stateful combiner for MiBCS packets.
 *
 * The low packet carries weight + heart rate + low impedance; the high packet carries weight + high
 * impedance + body composition.
 */
class XiaomiScaleS400Aggregator {
    private var pendingLow: PendingLowPacket? = null
    private var lastFrameCounter: Int? = null
    private var lastFrameAtMs: Long = 0
    private var lastEmitted: XiaomiScaleS400Protocol.CompletedWeighIn? = null

    fun acceptFrameCounter(counter: Int, receivedAtMs: Long) {
        lastFrameCounter = counter
        lastFrameAtMs = receivedAtMs
    }

    fun accept(
        packet: XiaomiScaleS400Protocol.ParsedPacket,
        receivedAtMs: Long,
    ): XiaomiScaleS400Protocol.CompletedWeighIn? {
        val weighIn = when (packet) {
            is XiaomiScaleS400Protocol.ParsedPacket.WeightLow -> {
                pendingLow = PendingLowPacket(
                    weightKg = packet.weightKg,
                    heartRateBpm = packet.heartRateBpm,
                    impedanceLowOhm = packet.impedanceLowOhm,
                    profileId = packet.profileId,
                    receivedAtMs = receivedAtMs,
                )
                // A low packet never emits by itself, and a newer low packet replaces an older
                // pending one.
                null
            }

            is XiaomiScaleS400Protocol.ParsedPacket.WeightHigh -> {
                val low = pendingLow
                // Cleared before matching, so a low packet is never reused by a later high packet,
                // even when this match fails.
                pendingLow = null
                if (low != null && low.matchesHighPacket(packet, receivedAtMs)) {
                    XiaomiScaleS400Protocol.mergePacketsBestEffort(
                        lowPacket = low.asLowPacket(),
                        highPacket = packet,
                        timestampMillis = receivedAtMs,
                    )
                } else {
                    XiaomiScaleS400Protocol.completedWeighIn(
                        weightKg = packet.weightKg,
                        impedanceHighOhm = packet.impedanceHighOhm,
                        bodyComposition = packet.bodyComposition,
                        timestampMillis = receivedAtMs,
                        hasBodyComposition = packet.hasBodyComposition,
                    )
                }
            }
        }

        return weighIn?.let { emitIfFresh(it) }
    }

    fun discardPendingLow() {
        pendingLow = null
    }

    // Drops a weigh-in that repeats the last emitted one within the duplicate window.
    private fun emitIfFresh(
        weighIn: XiaomiScaleS400Protocol.CompletedWeighIn,
    ): XiaomiScaleS400Protocol.CompletedWeighIn? {
        val previous = lastEmitted
        if (previous != null) {
            val elapsed = weighIn.timestampMillis - previous.timestampMillis
            // A negative elapsed time skips the check and emits. Example: the previous weigh-in is
            // 70.00 kg and 500 Ω at 1000 ms, and the new one is 70.04 kg and 501 Ω at 9000 ms.
            // That is 8000 ms, within the window, so it is dropped.
            if (elapsed in 0..DUPLICATE_WINDOW_MS) {
                val sameWeight = kotlin.math.abs(weighIn.weightKg - previous.weightKg) <= 0.05f
                val previousImpedance = previous.effectiveImpedanceOhm
                val impedance = weighIn.effectiveImpedanceOhm
                // Two null impedances count as the same. If only one side is null, the weigh-in
                // counts as different.
                val sameImpedance = previousImpedance == impedance ||
                    (previousImpedance != null &&
                        impedance != null &&
                        kotlin.math.abs(previousImpedance - impedance) <= 1)
                if (sameWeight && sameImpedance) {
                    return null
                }
            }
        }

        // Only emitted weigh-ins update lastEmitted, so the window for a run of repeats is
        // measured from the first one.
        lastEmitted = weighIn
        return weighIn
    }

    private fun PendingLowPacket.matchesHighPacket(
        packet: XiaomiScaleS400Protocol.ParsedPacket.WeightHigh,
        receivedAtMs: Long,
    ): Boolean {
        // The bound is exclusive here: a high packet exactly 12000 ms after the low one is
        // rejected, while emitIfFresh treats 12000 ms as inside its window.
        if (receivedAtMs - this.receivedAtMs >= DUPLICATE_WINDOW_MS) return false
        if (kotlin.math.abs(weightKg - packet.weightKg) > 0.05f) return false
        return profileId == packet.profileId
    }

    /**
     * The stored receivedAtMs is left out, since the merge takes the high packet's time.
     */
    private fun PendingLowPacket.asLowPacket() = XiaomiScaleS400Protocol.ParsedPacket.WeightLow(
        weightKg = weightKg,
        heartRateBpm = heartRateBpm,
        impedanceLowOhm = impedanceLowOhm,
        profileId = profileId,
    )

    private data class PendingLowPacket(
        val weightKg: Float,
        val heartRateBpm: Int?,
        val impedanceLowOhm: Float,
        val profileId: Int,
        val receivedAtMs: Long,
    )

    private companion object {
        const val DUPLICATE_WINDOW_MS = 12_000L
    }
}
