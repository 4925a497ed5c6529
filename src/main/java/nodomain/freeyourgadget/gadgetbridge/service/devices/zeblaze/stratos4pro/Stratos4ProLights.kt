/*
 * Switches the watch's lights by writing ASCII command frames to the log write characteristic,
 * opening the stream with a notify subscription and a prepare frame before the first command.
 * apply() records a light's mode in a State kept per device address, then either sends the on or
 * off text once or starts a Strobe that toggles on the main-thread handler. Each change
 * reschedules the keepalive that resends lights left ON and, once all are off, arms the idle
 * release that later drops the link. The handler callbacks are LightsTask instances, and dispose()
 * cancels them all.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.EnumMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.text.Charsets

import nodomain.freeyourgadget.gadgetbridge.devices.zeblaze.stratos4pro.Stratos4ProCoordinator
import nodomain.freeyourgadget.gadgetbridge.service.btle.AbstractBTLEDeviceSupport

import org.slf4j.LoggerFactory

/**
 * Switches the watch's lights by sending text commands over its log service. A light is
 * either off, on (resent by a keepalive) or strobing.
 */
class Stratos4ProLights(
    val support: Stratos4ProSupport,
    val isBusy: () -> Boolean,
) {
    enum class Command(val text: String) {
        WHITE_ON("LED W ON"), WHITE_OFF("LED W OFF"), RED_ON("LED R ON"), RED_OFF("LED R OFF")
    }
    enum class Light(val on: Command, val off: Command, val strobePref: String) {
        WHITE(Command.WHITE_ON, Command.WHITE_OFF, "stratos4pro_light_white_strobe_ms"),
        RED(Command.RED_ON, Command.RED_OFF, "stratos4pro_light_red_strobe_ms")
    }
    enum class Mode { OFF, ON, STROBE }

    /** Light modes of one device, kept by its address. */
    class State {
        val modes = Light.entries.associateWithTo(EnumMap(Light::class.java)) { Mode.OFF }
        /** Whether the watch offers the log service. */
        var serviceFound: Boolean = false
        /**
         * A read falls back to OFF and stores it, so a light missing from the map counts as off.
         */
        fun mode(light: Light) = modes.getOrPut(light) { Mode.OFF }
        /**
         * True while any light is ON or STROBE; apply uses it to decide whether to arm the idle
         * release.
         */
        fun anyOn() = modes.values.any { it != Mode.OFF }
    }

    val handler = Handler(Looper.getMainLooper())
    /**
     * The running runnable of each strobing light, kept so a later apply or STOP can remove its
     * callbacks.
     */
    val strobes = EnumMap<Light, Strobe>(Light::class.java)

    /** When the last command was written, in elapsed realtime; 0 before the first one. */
    var lastWriteAt = 0L

    /** Whether the log stream has been opened on this connection. */
    var channelOpen = false

    /**
     * Uptime of the last write still waiting for the watch's acknowledgement, or 0 when none is.
     */
    var ackPendingSince = 0L

    // Counters, logged on dispose.
    var writes = 0
    var acks = 0
    var deferredTicks = 0

    /**
     * True only when the coordinator is a Stratos4ProCoordinator, the log service was found and
     * the coordinator reports light support; RESTORE checks it before reapplying a mode.
     */
    fun allowed(): Boolean {
        val coordinator = support.device.type.deviceCoordinator as? Stratos4ProCoordinator
        return coordinator != null && state.serviceFound &&
                Stratos4ProCoordinator.supportsLights(support.device)
    }

    /**
     * OFF is always recorded, even when nothing can be written, while ON and STROBE return early
     * without touching the state if canSend fails. Any running strobe is cancelled first, so two
     * runnables never toggle the same light.
     */
    fun apply(light: Light, mode: Mode) {
        if (mode != Mode.OFF && !canSend()) return
        strobes.remove(light)?.let { handler.removeCallbacks(it) }
        state.modes[light] = mode
        LOG.info("lights: {} -> {}", light, mode)
        when (mode) {
            Mode.OFF -> send(light.off.text)
            Mode.ON -> send(light.on.text)
            Mode.STROBE -> Strobe(light, strobeMs(light)).also {
                strobes[light] = it
                handler.post(it)
            }
        }
        scheduleKeepalive()
        // Removing the idle release before it may be reposted restarts its 120 s countdown on
        // every change.
        handler.removeCallbacks(idleRelease)
        // Once every light is off, drop the link after a while to release the watch's wake lock.
        if (channelOpen && !state.anyOn()) handler.postDelayed(idleRelease, IDLE_RELEASE_MS)
        refreshCard()
    }

    fun canSend(): Boolean {
        if (!support.isConnected) {
            LOG.debug("lights: not connected")
            return false
        }
        // A command frame has to fit one MTU-sized write.
        val fit = AbstractBTLEDeviceSupport.calcMaxWriteChunk(support.mMTU)
        if (fit < MAX_FRAME_SIZE) {
            LOG.warn("lights: MTU {} too small for a {} byte command", support.mMTU, MAX_FRAME_SIZE)
            return false
        }
        return true
    }

    fun dispose() {
        if (writes > 0) LOG.info(
            "lights: {} writes, {} acks, {} ticks deferred", writes, acks, deferredTicks
        )
        // Null removes every pending callback and message, including strobes, keepalive and idle
        // release.
        handler.removeCallbacksAndMessages(null)
        strobes.clear()
        // Clear the modes with the strobes, so the card no longer shows the lights as on.
        Light.entries.forEach { state.modes[it] = Mode.OFF }
        refreshCard()
    }

    /**
     * Looked up on every access, so a new instance for the same address sees the modes an earlier
     * connection left.
     */
    val state: State get() = states.getOrPut(support.device.address) { State() }

    fun refreshCard() {
        LocalBroadcastManager.getInstance(support.context)
            .sendBroadcast(Intent("nodomain.freeyourgadget.gadgetbridge.devices.devicemanager.action.devices_changed"))
    }

    val idleRelease = LightsTask(this, LightsTask.IDLE_RELEASE)

    /**
     * With no preference the interval is 3 s; a value is trimmed and clamped to 0..60, so " 90 "
     * gives 60, and text that is not a number gives 0, which disables the keepalive. It is only
     * posted while some light is ON, because a strobe resends on its own.
     */
    fun scheduleKeepalive() {
        handler.removeCallbacks(keepalive)
        val string = support.devicePrefs.getString(PREF_KEEPALIVE, null)
        val seconds = if (string == null) DEFAULT_KEEPALIVE_S
            else string.trim().toIntOrNull()?.coerceIn(0, 60) ?: 0
        val keep = seconds * 1000L
        if (keep > 0 && Light.entries.any { state.mode(it) == Mode.ON }) {
            handler.postDelayed(keepalive, keep)
        }
    }
    val keepalive = LightsTask(this, LightsTask.KEEPALIVE)

    fun send(cmd: String) {
        if (!canSend()) return
        val builder = support.createTransactionBuilder("light $cmd")
        // The first send of a connection enables notifications and writes the prepare frame in the
        // same transaction, ahead of the command; STOP clears the flag so the next connection does
        // this again.
        if (!channelOpen) {
            LOG.info("lights: opening the log service stream")
            builder.notify(UUID_CHARACTERISTIC_LOG_NOTIFY, true)
            builder.write(UUID_CHARACTERISTIC_LOG_WRITE, PREPARE_FRAME.copyOf())
            channelOpen = true
        }
        builder.write(UUID_CHARACTERISTIC_LOG_WRITE, frame(1, cmd.toByteArray(Charsets.US_ASCII)).copyOf())
        builder.queue()
        // The keepalive holds back while this write waits for its acknowledgement.
        ackPendingSince = SystemClock.uptimeMillis()
        // Elapsed realtime keeps counting through deep sleep, so RESTORE can measure the minute
        // since this write across a reconnect.
        lastWriteAt = SystemClock.elapsedRealtime()
        writes++
    }

    fun strobeMs(light: Light): Int =
        parseStrobeMs(support.devicePrefs.getString(light.strobePref, null))

    /**
     * Each run flips lit and sends the matching text, so the first run turns the light on; it then
     * reposts itself every intervalMs until its callbacks are removed.
     */
    inner class Strobe(private val light: Light, private val intervalMs: Int) : Runnable {
        private var lit = false
        override fun run() {
            lit = !lit
            send(if (lit) light.on.text else light.off.text)
            handler.postDelayed(this, intervalMs.toLong())
        }
    }

    companion object {
        /** How long every light has to be off before the link is dropped. */
        internal const val IDLE_RELEASE_MS = 120_000L
        @JvmField
        val LOG = LoggerFactory.getLogger(Stratos4ProLights::class.java)

        /** Light state per device address, kept across instances. */
        val states = ConcurrentHashMap<String, State>()

        /** The light state of the device with [address]. */
        @JvmStatic
        fun state(address: String): State = states.getOrPut(address) { State() }

        /** The watch's log service, which takes the light commands. */
        val UUID_SERVICE_LOG: UUID = UUID.fromString("e49a3001-f69a-11e8-8eb2-f2801f1b9fd1")
        val UUID_CHARACTERISTIC_LOG_WRITE: UUID = UUID.fromString("e49a3002-f69a-11e8-8eb2-f2801f1b9fd1")
        val UUID_CHARACTERISTIC_LOG_NOTIFY: UUID = UUID.fromString("e49a3003-f69a-11e8-8eb2-f2801f1b9fd1")

        val ACK = byteArrayOf(29, 16, -127, 7, 0, 127, 4, 0, -96, -122, 1, 0)

        /** Written once before the first command to open the log stream. */
        val PREPARE_FRAME = frame(0, byteArrayOf(0x01, 0x00))

        /** Size of the largest command frame, which has to fit one write. */
        val MAX_FRAME_SIZE = Command.entries.maxOf { frame(1, it.text.toByteArray(Charsets.US_ASCII)).size }

        /**
         * Default seconds between keepalive resends of the lights that are on. Zero turns the
         * keepalive off.
         */
        internal const val DEFAULT_KEEPALIVE_S = 3
        internal const val PREF_KEEPALIVE = "stratos4pro_light_keepalive_s"

    }
}
