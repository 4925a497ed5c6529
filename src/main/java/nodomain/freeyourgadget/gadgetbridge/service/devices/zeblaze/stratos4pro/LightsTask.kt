/*
 * Runs the lights' deferred work as Runnables on Stratos4ProLights.handler, with the kind code
 * picking the branch. The tasks change the lights' fields directly: channelOpen, ackPendingSince,
 * strobes and the per-address State. The keepalive and idle-release instances are held by the
 * lights so they can be removed and reposted. An ACK task, or any kind not listed, counts an
 * acknowledgement.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro

import android.os.SystemClock

import nodomain.freeyourgadget.gadgetbridge.service.btle.actions.FunctionAction

/** The tasks the lights run on their handler, picked by [kind]. */
class LightsTask(private val lights: Stratos4ProLights, private val kind: Byte) : Runnable {
    companion object {
        const val STOP: Byte = 0
        const val POST_RESTORE: Byte = 1
        const val IDLE_RELEASE: Byte = 2
        const val KEEPALIVE: Byte = 3
        const val SCHEDULE_KEEPALIVE: Byte = 4
        const val RESTORE: Byte = 5
        const val ACK: Byte = 6
    }
    override fun run() {
        when (kind) {
            // Resets what belongs to the connection, so the next send reopens the stream; the
            // modes in State are left for RESTORE.
            STOP -> {
                lights.channelOpen = false
                val h = lights.handler
                lights.ackPendingSince = 0L
                for (strobe in lights.strobes.values) h.removeCallbacks(strobe)
                lights.strobes.clear()
                h.removeCallbacks(lights.keepalive)
                h.removeCallbacks(lights.idleRelease)
            }
            // RESTORE is posted as a new message, so it runs after whatever the handler already
            // has queued.
            POST_RESTORE -> lights.handler.post(LightsTask(lights, RESTORE))
            IDLE_RELEASE -> {
                val support = lights.support

                // A light turned back on since posting cancels the drop, as does a closed stream
                // or a lost link.
                if (lights.channelOpen && !lights.state.anyOn() && support.isConnected) {
                    if (lights.isBusy()) {
                        Stratos4ProLights.LOG.info("lights: idle, but a transfer is running; retrying the link drop later")
                        lights.handler.postDelayed(lights.idleRelease, 30_000)
                    } else if (!support.autoReconnect) {
                        Stratos4ProLights.LOG.info("lights: idle, but auto-reconnect is off, so the link stays up and the watch stays out of deep sleep until it drops")
                    } else {
                        Stratos4ProLights.LOG.info("lights: off for {} s, dropping the link once to release the watch's wake lock", Stratos4ProLights.IDLE_RELEASE_MS / 1000)
                        // With the flag cleared, the first command after the reconnect reopens the
                        // stream.
                        lights.channelOpen = false
                        val builder = support.createTransactionBuilder("lights idle release")
                        builder.add(FunctionAction { gatt -> gatt.disconnect() })
                        builder.queue()
                    }
                }
            }
            KEEPALIVE -> {
                val support = lights.support
                if (support.isConnected) {
                    val string = support.devicePrefs.getString(Stratos4ProLights.PREF_KEEPALIVE, null)
                    val keep = if (string == null) Stratos4ProLights.DEFAULT_KEEPALIVE_S
                        else string.trim().toIntOrNull()?.coerceIn(0, 60) ?: 0

                    if (keep > 0) {
                        val kms = keep * 1000L
                        val now = SystemClock.uptimeMillis()
                        // Hold the resend back while the last write still waits for its acknowledgement.
                        if (lights.ackPendingSince != 0L && now - lights.ackPendingSince < 2000) {
                            lights.deferredTicks++
                            lights.handler.postDelayed(lights.keepalive, 25)
                        } else {
                            // Strobing lights are skipped here, and the tick reposts only while
                            // some light is ON.
                            var anyOn = false
                            for (light in Stratos4ProLights.Light.entries)
                                if (lights.state.mode(light) == Stratos4ProLights.Mode.ON) {
                                    lights.send(light.on.text)
                                    anyOn = true
                                }
                            if (anyOn) lights.handler.postDelayed(lights.keepalive, kms)
                        }
                    }
                }
            }
            SCHEDULE_KEEPALIVE -> lights.scheduleKeepalive()
            RESTORE -> {
                // Lights are only restored when a command was written within the last minute.
                val restored = lights.lastWriteAt != 0L &&
                        SystemClock.elapsedRealtime() - lights.lastWriteAt < 60_000
                for (light in Stratos4ProLights.Light.entries) {
                    val mode = lights.state.mode(light)
                    if (mode == Stratos4ProLights.Mode.OFF) continue
                    // The new mode comes from the current strobe preference, not the stored mode:
                    // a positive interval gives STROBE. A light that isn't restored is set OFF so
                    // the card stops showing it.
                    if (restored && lights.allowed()) {
                        Stratos4ProLights.LOG.info("lights: {} was {} before the reconnect, restoring", light, mode)
                        lights.apply(light, if (lights.strobeMs(light) > 0) Stratos4ProLights.Mode.STROBE else Stratos4ProLights.Mode.ON)
                    } else {
                        Stratos4ProLights.LOG.info("lights: {} was {}, not restoring", light, mode)
                        lights.state.modes[light] = Stratos4ProLights.Mode.OFF
                    }
                }
                lights.refreshCard()
            }
            else -> {
                // Clearing ackPendingSince lets a held-back keepalive tick send on its next try.
                lights.acks++
                lights.ackPendingSince = 0L
            }
        }
    }
}
