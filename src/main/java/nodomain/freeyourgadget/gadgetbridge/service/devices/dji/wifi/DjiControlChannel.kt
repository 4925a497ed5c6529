/*
 * The DUML control channel to a DJI camera over its Wi-Fi: requests go out as DUML frames and
 * wait for the reply with their sequence number; frames the camera sends on its own (file list
 * fragments) go to [requestListeners]. When the camera stops answering or the connection drops,
 * the channel tries a new handshake on another thread and closes the session if that fails.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi

import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import nodomain.freeyourgadget.gadgetbridge.TwoValueTask
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml.DumlPacket

class DjiControlChannel(private val socket: Socket, private val session: DjiWifiSession) {
    val requestListeners: MutableList<(DumlPacket) -> Unit> = CopyOnWriteArrayList()
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<DumlPacket>>()
    private val seq = AtomicInteger(0)
    private val reopening = AtomicBoolean(false)
    @Volatile
    private var closed = false

    init {
        thread(name = "DJI control channel", isDaemon = true) { read() }
    }

    private fun read() {
        try {
            val input = socket.getInputStream()
            while (true) {
                val packet = DumlPacket.read(input)
                if (packet.reply) pending.remove(packet.seq)?.complete(packet) else requestListeners.forEach { it(packet) }
            }
        } catch (e: IOException) {
            pending.values.forEach { it.completeExceptionally(IOException("The control channel closed", e)) }
            if (!closed) {
                DjiWifiSession.LOG.warn("The control channel dropped", e)
                reopen()
            }
        }
    }

    /** Sends a request of command [cmd] in set [cmdSet], [retries] times at most, each waiting [timeout] ms for the reply. */
    suspend fun request(cmdSet: Int, cmd: Int, payload: ByteArray, retries: Int = 1, timeout: Long = 3000L): DumlPacket {
        exchange(cmdSet, cmd, payload, retries, timeout)?.let { return it }
        reopen()
        throw IOException("No reply to command 0x${Integer.toHexString(cmd)}")
    }

    private suspend fun exchange(cmdSet: Int, cmd: Int, payload: ByteArray, retries: Int, timeout: Long): DumlPacket? {
        repeat(retries) {
            val number = seq.incrementAndGet() and 0xFFFF
            val reply = CompletableDeferred<DumlPacket>()
            pending[number] = reply
            try {
                withContext(Dispatchers.IO) {
                    synchronized(socket) { socket.getOutputStream().write(DumlPacket(APP, CAMERA, number, false, cmdSet, cmd, payload).encode()) }
                }
                withTimeoutOrNull(timeout) { reply.await() }?.let { return it }
            } finally {
                pending.remove(number)
            }
        }
        return null
    }

    /** Greets the camera (general set command 0x01); true when it answers. */
    fun handshake(): Boolean = try {
        runBlocking { exchange(0, 0x01, ByteArray(0), 2, 3000L) } != null
    } catch (e: IOException) {
        false
    }

    private fun reopen() {
        if (closed || !reopening.compareAndSet(false, true)) return
        thread(name = "DJI control channel handshake", isDaemon = true) {
            try {
                TwoValueTask(this, session, 26).invoke()
            } finally {
                reopening.set(false)
            }
        }
    }

    fun close() {
        closed = true
        socket.close()
    }

    private companion object {
        const val APP = 0x02
        const val CAMERA = 0x01
    }
}
