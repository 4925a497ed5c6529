/*
 * Drives VitaBridgeLiveHeartRateController through a continuous-stream session with a clock the
 * test can move and a DeviceTransport that records each realtime on/off request. Samples move the
 * state from CONNECTING to STREAMING with running stats. Stop returns it to IDLE and keeps the
 * last value and its time. A second start that gets no sample times out on a tick.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import nodomain.freeyourgadget.gadgetbridge.devices.RealtimeHeartRateMode
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController.LiveHrState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VitaBridgeLiveHeartRateControllerTest {
    @Test
    fun continuousSessionStreamsSamplesAndTimesOutWithoutOne() {
        var now = 1_000L
        val realtime = ArrayList<Boolean>()
        // Each on/off request the controller sends is appended to realtime, so the test can check
        // their order.
        val controller = VitaBridgeLiveHeartRateController({ now }, DeviceTransport { realtime += it })
        controller.bindDevice(RealtimeHeartRateMode.CONTINUOUS_STREAM)
        controller.start()
        assertTrue(controller.state is LiveHrState.CONNECTING)
        controller.onHeartRateSample(72, now)
        // 300 bpm is not counted; the stats below hold only two samples.
        controller.onHeartRateSample(300, now)
        controller.onHeartRateSample(80, now + 1000)
        val stats = (controller.state as LiveHrState.STREAMING).stats
        // From 72 and 80: current 80, min 72, max 80, average 76, count 2.
        assertEquals(listOf(80, 72, 80, 76, 2), listOf(stats.currentBpm, stats.minBpm, stats.maxBpm, stats.avgBpm, stats.sampleCount))
        controller.stop()
        assertEquals(LiveHrState.IDLE(80, now + 1000), controller.state)

        controller.start()
        // 15 s pass with no sample, so the next onTick sees the session as stale.
        now += 15_000L
        controller.onTick()
        assertTrue(controller.state is LiveHrState.TIMED_OUT)
        // Realtime output went on for each start and off at the stop and at the time-out.
        assertEquals(listOf(true, false, true, false), realtime)
    }
}
