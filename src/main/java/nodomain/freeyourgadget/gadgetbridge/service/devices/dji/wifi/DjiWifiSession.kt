/*
 * The Wi-Fi session with a DJI camera: the camera's network joined, the control channel open
 * over it and the camera's HTTP server reachable. Users take references (acquire, addRef) and
 * give them back (release); the session opens on the first and closes when none is left. The
 * camera's addresses are settings (dji_camera_address for its HTTP server, dji_camera_control_address
 * for its control channel), 192.168.2.1 by default, where a DJI camera's own network puts it.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiWifiSession {
    /** The joined network; requests to the camera carry its id. */
    class WifiConnection(val networkRequestId: Long)

    val refLock = Any()
    var connection: Socket? = null
        private set
    var controlChannel: DjiControlChannel? = null
        private set
    var wifiConnection: WifiConnection? = null
        private set
    private var refs = 0

    /** The camera's HTTP server (host, and port if not 80). */
    val address: String get() = GBApplication.getPrefs().getString(PREF_ADDRESS, DEFAULT_HOST)

    fun addRef() {
        synchronized(refLock) { refs++ }
    }

    /** Opens the session if needed and takes a reference; blocks while connecting. */
    fun acquire(): DjiControlChannel = synchronized(refLock) {
        val channel = controlChannel ?: open()
        refs++
        channel
    }

    private fun open(): DjiControlChannel {
        val control = GBApplication.getPrefs().getString(PREF_CONTROL_ADDRESS, "$DEFAULT_HOST:$CONTROL_PORT")
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(control.substringBeforeLast(':'), control.substringAfterLast(':').toInt()), 10000)
        } catch (e: Exception) {
            socket.close()
            throw IOException("The camera at $control cannot be reached", e)
        }
        val channel = DjiControlChannel(socket, this)
        if (!channel.handshake()) {
            channel.close()
            throw IOException("The camera did not answer the handshake")
        }
        val wifi = WifiConnection(networkIds.incrementAndGet())
        connection = socket
        controlChannel = channel
        wifiConnection = wifi
        sessions[wifi.networkRequestId] = this
        LOG.info("Wi-Fi session with the camera at {} open", control)
        return channel
    }

    /** Gives back a reference; the last one closes the session. */
    fun release() {
        synchronized(refLock) {
            if (refs > 0) refs--
            if (refs == 0) close()
        }
    }

    fun close() {
        synchronized(refLock) {
            refs = 0
            controlChannel?.close()
            wifiConnection?.let { sessions.remove(it.networkRequestId) }
            connection = null
            controlChannel = null
            wifiConnection = null
        }
    }

    companion object {
        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(DjiWifiSession::class.java)
        const val PREF_ADDRESS = "dji_camera_address"
        const val PREF_CONTROL_ADDRESS = "dji_camera_control_address"
        private const val DEFAULT_HOST = "192.168.2.1"
        private const val CONTROL_PORT = 9003
        private val networkIds = AtomicLong()
        private val sessions = ConcurrentHashMap<Long, DjiWifiSession>()

        /** The open session whose network has the id [networkRequestId]. */
        fun forNetwork(networkRequestId: Long): DjiWifiSession? = sessions[networkRequestId]
    }
}
