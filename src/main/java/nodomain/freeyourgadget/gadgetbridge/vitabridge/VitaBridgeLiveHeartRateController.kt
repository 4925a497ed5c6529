/*
 * Runs a live heart-rate session as a state machine built from immutable LiveHrState values.
 * bindDevice records the device's mode and must come first, because mode starts as UNSUPPORTED.
 * start then moves the session into a waiting state or a device-managed state, and
 * onHeartRateSample folds valid readings into HrStats. onTick enforces a 15-second limit for the
 * first sample and records one-second renewals. The transport is touched only to switch realtime
 * output on and off in continuous mode, and stop returns the session to IDLE with the last
 * reading.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import kotlin.math.max
import kotlin.math.min
import nodomain.freeyourgadget.gadgetbridge.devices.RealtimeHeartRateMode

/** Switches a device's realtime heart-rate output on and off. */
fun interface DeviceTransport {
    fun setRealtimeEnabled(enabled: Boolean)
}

class VitaBridgeLiveHeartRateController(
    private val nowMs: () -> Long,
    private val transport: DeviceTransport,
) {
    sealed class LiveHrState {
        data object UNSUPPORTED : LiveHrState()
        data class IDLE(
            val lastBpm: Int = 0,
            val lastSampleTimeMs: Long = 0L,
            val errorMessage: String? = null,
        ) : LiveHrState()
        data class CONNECTING(
            val connectStartedAtMs: Long,   // wallclock for timeout
            val lastPulseAtMs: Long,        // time of the last renewal (continuous)
        ) : LiveHrState()
        data class STREAMING(
            val connectStartedAtMs: Long,
            val lastPulseAtMs: Long,
            val stats: HrStats,
        ) : LiveHrState()
        data class DEVICE_MANAGED(val stats: HrStats) : LiveHrState()
        data class ONE_SHOT_DONE(val stats: HrStats) : LiveHrState()
        data class TIMED_OUT(val errorMessage: String = "First heart rate sample timed out") : LiveHrState()
        data class DISCONNECTED(val errorMessage: String = "Device disconnected") : LiveHrState()
    }

    data class HrStats(
        val currentBpm: Int = 0,
        val minBpm: Int = 0,
        val maxBpm: Int = 0,
        val avgBpm: Int = 0,
        val sampleCount: Int = 0,
        val samples: List<Pair<Long, Int>> = emptyList(),  // (epochMs, bpm)
    ) {
        /**
         * The first sample sets min and max directly, since the zero defaults would otherwise
         * always win the min. The average is integer division over every stored sample, so 70 and
         * 71 give 141 / 2 = 70.
         */
        fun plus(bpm: Int, timeMs: Long): HrStats {
            val newSamples = samples + (timeMs to bpm)
            val newMin = if (sampleCount == 0) bpm else min(minBpm, bpm)
            val newMax = if (sampleCount == 0) bpm else max(maxBpm, bpm)
            return HrStats(
                currentBpm = bpm,
                minBpm = newMin,
                maxBpm = newMax,
                avgBpm = newSamples.sumOf { it.second } / newSamples.size,
                sampleCount = sampleCount + 1,
                samples = newSamples,
            )
        }
    }

    /**
     * Every transition replaces this with a new value, so a reader holding an old state never sees
     * it change.
     */
    var state: LiveHrState = LiveHrState.IDLE()
        private set

    private var mode: RealtimeHeartRateMode = RealtimeHeartRateMode.UNSUPPORTED
    private var isConnected = false
    /**
     * These outlive sessions and seed each IDLE state, so the last reading stays visible after
     * stop or rebind.
     */
    private var lastBpm = 0
    private var lastSampleTimeMs = 0L

    fun bindDevice(mode: RealtimeHeartRateMode) {
        this.mode = mode
        isConnected = true
        state = if (mode == RealtimeHeartRateMode.UNSUPPORTED)
            LiveHrState.UNSUPPORTED
        else
            LiveHrState.IDLE(lastBpm, lastSampleTimeMs)
    }

    fun onHeartRateSample(bpm: Int, timestampMs: Long) {
        // Readings outside 1..250 are dropped before anything is recorded, including lastBpm.
        if (bpm <= 0 || bpm > 250) return
        lastBpm = bpm
        lastSampleTimeMs = timestampMs
        val current = state
        // Samples that arrive in IDLE, TIMED_OUT or ONE_SHOT_DONE still update lastBpm above but
        // change no state.
        when (current) {
            is LiveHrState.CONNECTING -> {
                // The first sample ends the wait. In continuous mode it opens STREAMING with fresh
                // stats and keeps both timestamps, and in one-shot mode it finishes the session.
                when (mode) {
                    RealtimeHeartRateMode.CONTINUOUS_STREAM -> {
                        val stats = HrStats().plus(bpm, timestampMs)
                        state = LiveHrState.STREAMING(
                            connectStartedAtMs = current.connectStartedAtMs,
                            lastPulseAtMs = current.lastPulseAtMs,
                            stats = stats,
                        )
                    }
                    RealtimeHeartRateMode.ONE_SHOT -> {
                        state = LiveHrState.ONE_SHOT_DONE(HrStats().plus(bpm, timestampMs))
                    }
                    else -> {}
                }
            }
            is LiveHrState.STREAMING -> {
                state = current.copy(
                    stats = current.stats.plus(bpm, timestampMs)
                )
            }
            is LiveHrState.DEVICE_MANAGED -> {
                state = current.copy(
                    stats = current.stats.plus(bpm, timestampMs)
                )
            }
            else -> {}
        }
    }

    fun start() {
        // UNSUPPORTED is checked before connection, so an unsupported device never reports
        // DISCONNECTED.
        when {
            mode == RealtimeHeartRateMode.UNSUPPORTED -> state = LiveHrState.UNSUPPORTED
            !isConnected -> state = LiveHrState.DISCONNECTED()
            else -> when (mode) {
                RealtimeHeartRateMode.ONE_SHOT -> {
                    val now = nowMs()
                    state = LiveHrState.CONNECTING(now, now)
                }
                RealtimeHeartRateMode.CONTINUOUS_STREAM -> {
                    val now = nowMs()
                    state = LiveHrState.CONNECTING(now, now)
                    // The state is set before realtime is enabled, so a sample delivered during
                    // the call already finds CONNECTING.
                    transport.setRealtimeEnabled(true)
                }
                RealtimeHeartRateMode.DEVICE_MANAGED -> {
                    // No wait or timeout applies here, because samples go straight into the stats.
                    state = LiveHrState.DEVICE_MANAGED(HrStats())
                }
                RealtimeHeartRateMode.UNSUPPORTED -> {} // handled above
            }
        }
    }

    fun stop() {
        val current = state
        // Realtime is switched off only when this controller switched it on, in continuous mode
        // during CONNECTING or STREAMING.
        val hadStreaming = current is LiveHrState.CONNECTING || current is LiveHrState.STREAMING
        if (hadStreaming && mode == RealtimeHeartRateMode.CONTINUOUS_STREAM) {
            transport.setRealtimeEnabled(false)
        }
        // DEVICE_MANAGED and UNSUPPORTED are left unchanged by stop.
        if (hadStreaming || current is LiveHrState.ONE_SHOT_DONE || current is LiveHrState.TIMED_OUT) {
            state = LiveHrState.IDLE(lastBpm, lastSampleTimeMs)
        }
    }

    fun onTick(now: Long = nowMs()) {
        val current = state
        when (current) {
            is LiveHrState.CONNECTING -> {
                // The limit counts from connectStartedAtMs, which renewals never move. For
                // example, start at 1000 and a tick at 16000 give 15000, so the session times out.
                // STREAMING has no such limit.
                if (now - current.connectStartedAtMs >= 15_000) {
                    if (mode == RealtimeHeartRateMode.CONTINUOUS_STREAM) {
                        transport.setRealtimeEnabled(false)
                    }
                    state = LiveHrState.TIMED_OUT()
                } else {
                    renewIfDue(now, current.lastPulseAtMs)
                }
            }
            is LiveHrState.STREAMING -> renewIfDue(now, current.lastPulseAtMs)
            else -> {}
        }
    }

    // In continuous mode, records a renewal once a second has passed since the last one.
    private fun renewIfDue(now: Long, lastPulseAtMs: Long) {
        if (mode != RealtimeHeartRateMode.CONTINUOUS_STREAM) return
        val elapsed = now - lastPulseAtMs
        // With a last renewal at 5000, a tick at 5999 does nothing and a tick at 6000 sets
        // lastPulseAtMs to 6000.
        if (elapsed >= 1000L) {
            // The state is read again here, while the caller passed only the timestamp, so the
            // copy keeps whichever of CONNECTING or STREAMING is current.
            val current = state
            when (current) {
                is LiveHrState.CONNECTING -> {
                    state = current.copy(lastPulseAtMs = now)
                }
                is LiveHrState.STREAMING -> {
                    state = current.copy(lastPulseAtMs = now)
                }
                else -> {}
            }
        }
    }
}
