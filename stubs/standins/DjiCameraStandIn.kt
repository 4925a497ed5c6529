/*
 * Stands in for a DJI action camera: over Bluetooth (GATT service 0xFFF0) it is a device the app
 * connects; over its Wi-Fi it has a DUML control channel (a TCP server on this machine) and an
 * HTTP file server (on this machine too). The control channel answers the handshake (general set
 * command 0x01), lists its files (command 0x26: the reply, then the list in data fragments of at
 * most 400 bytes, acknowledged by the app), deletes files (0x26) and sets favorites (camera set
 * command 0x9A). The HTTP server serves GET /v2?storage=0&path=... for each file's thumbnail
 * (.scr), video preview (.lrf) and original, honouring Range requests with 206. Its files are
 * the [media] given to it; the camera made last is the one the servers serve. StandIns.start
 * points the app's camera address settings (dji_camera_address, dji_camera_control_address) here.
 */
package standins

import android.bluetooth.BluetoothGatt
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.util.Collections
import java.util.UUID
import kotlin.concurrent.thread
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml.DumlPacket

class DjiCameraStandIn(address: String, val media: MutableList<Media>, name: String = "OsmoAction4") :
    WriteNotifyGattStandIn(address, name, uuid(0xFFF0), uuid(0xFFF1), uuid(0xFFF2)) {
    /** A file on the camera's card, taken at [time]; [thumbnail] and (for videos) [preview] are its small images. */
    class Media(val time: LocalDateTime, val video: Boolean, val original: ByteArray, val thumbnail: ByteArray, val preview: ByteArray = thumbnail, var favorite: Boolean = false) {
        var id = 0L
        val name get() = String.format("DJI_%1\$tY%1\$tm%1\$td%1\$tH%1\$tM%1\$tS_%2\$04d_D.%3\$s", time, id, if (video) "MP4" else "JPG")
        val path get() = "DCIM/DJI_001/" + name.substringBeforeLast('.')
        val thumbnailPath get() = "$path.thm"
    }

    /** The paths the HTTP server was asked for, and how many file lists the app acknowledged. */
    val requested: MutableList<String> = Collections.synchronizedList(ArrayList())
    var acks = 0
        private set

    init {
        media.forEachIndexed { i, m -> m.id = i + 1L }
        current = this
    }

    override fun received(g: BluetoothGatt, frame: ByteArray) {
    }

    private fun answer(socket: Socket, request: DumlPacket, payload: ByteArray) = send(socket, DumlPacket(1, 2, request.seq, true, request.cmdSet, request.cmd, payload))

    private fun send(socket: Socket, packet: DumlPacket) = synchronized(socket) { socket.getOutputStream().write(packet.encode()) }

    private fun handle(socket: Socket, p: DumlPacket) {
        val b = ByteBuffer.wrap(p.payload).order(ByteOrder.LITTLE_ENDIAN)
        when {
            p.cmdSet == 0 && p.cmd == 0x01 -> answer(socket, p, byteArrayOf(0))
            p.cmdSet == 2 && p.cmd == 0x9A -> {
                val ids = (0 until b.getShort(1).toInt()).map { b.getInt(3 + 4 * it).toLong() }
                synchronized(media) { media.filter { it.id in ids }.forEach { it.favorite = p.payload[0].toInt() == 1 } }
                answer(socket, p, byteArrayOf(0))
            }
            p.cmdSet == 0 && p.cmd == 0x26 -> when (p.payload[1].toInt()) {
                1 -> list(socket, p, b.getShort(4).toInt() and 0xFFFF, b.getInt(10).toLong(), p.payload[14].toInt(), p.payload[15].toInt())
                4 -> {
                    acks++
                    answer(socket, p, header(4, b.getShort(4).toInt(), 0, 0).put(0).array())
                }
                5 -> {
                    val ids = (0 until b.getShort(10).toInt()).map { b.getInt(12 + 4 * it).toLong() }
                    val removed = synchronized(media) { media.removeAll { it.id in ids } }
                    answer(socket, p, header(5, 0, 0, 0).put((if (removed) 0 else 1).toByte()).array())
                }
            }
        }
    }

    /** Answers a list request, then sends the records of up to [max] files from [fileId] on that pass [filter]. */
    private fun list(socket: Socket, p: DumlPacket, transferId: Int, fileId: Long, filter: Int, max: Int) {
        answer(socket, p, header(3, transferId, 0, 0).put(0).array())
        val files = synchronized(media) {
            media.filter { it.id >= fileId && (filter == 0 || filter == 1 && !it.video || filter == 2 && it.video || filter == 3 && it.favorite) }.take(max)
        }
        val records = files.map { record(it) }
        val content = ByteBuffer.allocate(8 + records.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN).putInt(files.size).putInt(0)
        records.forEach { content.put(it) }
        val chunks = content.array().toList().chunked(400)
        chunks.forEachIndexed { i, chunk ->
            val flags = if (i == chunks.size - 1) 0x2000 else 0
            val fragment = header(2, transferId, i, flags or (10 + chunk.size), 10 + chunk.size).put(chunk.toByteArray()).array()
            send(socket, DumlPacket(1, 2, i, false, 0, 0x26, fragment))
        }
    }

    private fun record(m: Media): ByteArray {
        val t = m.time
        val fat = ((t.year - 1980) shl 25) or (t.monthValue shl 21) or (t.dayOfMonth shl 16) or (t.hour shl 11) or (t.minute shl 5) or (t.second / 2)
        val texts = listOf(m.name, m.path, m.thumbnailPath).map { it.toByteArray() }
        val b = ByteBuffer.allocate(19 + texts.sumOf { it.size + 1 }).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(m.id.toInt()).putLong(m.original.size.toLong()).putInt(fat).putShort((if (m.video) 42 else 0).toShort())
            .put(((if (m.video) 1 else 0) or (if (m.favorite) 2 else 0)).toByte())
        texts.forEach { b.put(it.size.toByte()).put(it) }
        return b.array()
    }

    private fun header(type: Int, transferId: Int, index: Int, lengthFlags: Int, size: Int = 11): ByteBuffer =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put(0x4a).put(type.toByte()).putShort(lengthFlags.toShort())
            .putShort(transferId.toShort()).putInt(index)

    /** The bytes at [path] on the card: a thumbnail, a video preview or an original. */
    private fun file(path: String): ByteArray? = synchronized(media) {
        media.firstNotNullOfOrNull { m ->
            when (path) {
                m.thumbnailPath + ".scr" -> m.thumbnail
                m.path + ".lrf" -> if (m.video) m.preview else null
                m.path + "." + m.name.substringAfterLast('.').lowercase() -> m.original
                else -> null
            }
        }
    }

    companion object {
        private var current: DjiCameraStandIn? = null
        private var control: ServerSocket? = null
        private var http: HttpServer? = null

        /** A plain JPEG picture of one colour, [width] wide, for the camera's files. */
        fun jpeg(rgb: Int, width: Int): ByteArray = java.io.ByteArrayOutputStream().also {
            val image = java.awt.image.BufferedImage(width, width * 3 / 4, java.awt.image.BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = java.awt.Color(rgb); fillRect(0, 0, width, width * 3 / 4) }
            javax.imageio.ImageIO.write(image, "jpg", it)
        }.toByteArray()

        fun uuid(short: Int): UUID = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short))

        /** The control channel's and the HTTP server's addresses on this machine. */
        val controlAddress get() = "127.0.0.1:${start().first.localPort}"
        val httpAddress get() = "127.0.0.1:${start().second.address.port}"

        @Synchronized
        private fun start(): Pair<ServerSocket, HttpServer> {
            val server = control ?: ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { s ->
                control = s
                thread(isDaemon = true, name = "DJI camera stand-in control") {
                    while (true) {
                        val socket = s.accept()
                        thread(isDaemon = true) {
                            try {
                                while (true) {
                                    val packet = DumlPacket.read(socket.getInputStream())
                                    current?.handle(socket, packet)
                                }
                            } catch (_: IOException) {
                                socket.close()
                            }
                        }
                    }
                }
            }
            val files = http ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { h ->
                h.createContext("/v2") { x ->
                    x.use {
                        val query = x.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                        val camera = current
                        val path = query["path"].orEmpty()
                        camera?.requested?.add(path)
                        val bytes = camera?.file(path)
                        if (bytes == null || query["storage"] != "0") {
                            x.sendResponseHeaders(404, -1)
                            return@use
                        }
                        val range = Regex("""bytes=(\d+)-(\d*)""").matchEntire(x.requestHeaders.getFirst("Range").orEmpty())
                        val from = range?.groupValues?.get(1)?.toInt() ?: 0
                        val to = range?.groupValues?.get(2)?.toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
                        val body = bytes.copyOfRange(from, to + 1)
                        if (range != null) x.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
                        x.sendResponseHeaders(if (range != null) 206 else 200, body.size.toLong())
                        x.responseBody.write(body)
                    }
                }
                h.start()
                http = h
            }
            return Pair(server, files)
        }
    }
}
