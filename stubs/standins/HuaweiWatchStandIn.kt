/*
 * Stands in for a Huawei watch reached over GATT: its service fe86 with the write characteristic
 * fe01 and the notify characteristic fe02. It reads the frames the app writes (0x5A, a command, the
 * payload's length in two bytes, the payload): PARAMS is answered with its screen's width and
 * height; LIST with its faces as a JSON array (id, name, version, current, factory); INSTALL_START
 * (the package's size), INSTALL_DATA pieces and INSTALL_END deliver a watch-face package, which
 * the watch installs when it is a zip holding description.xml made for its screen (the face takes
 * the package's title and version) and answers with status 0 and the new face's id, or 1 and why
 * not; SET_CURRENT and DELETE name a face and are answered with the list. It comes with one
 * preinstalled face. Robolectric's GATT shadows carry the connection.
 */
package standins

import android.bluetooth.BluetoothGatt
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

class HuaweiWatchStandIn(
    address: String,
    name: String = "HUAWEI WATCH 5",
    private val width: Int = 466,
    private val height: Int = 466,
    /** The screen code of description.xml that this watch's faces are made for. */
    private val screen: String = "HWHD09",
) : WriteNotifyGattStandIn(address, name, uuid("fe86"), uuid("fe01"), uuid("fe02")) {
    class Face(val id: String, val name: String, val version: String, var current: Boolean, val factory: Boolean)

    /** The installed faces, in order. */
    val faces = mutableListOf(Face("1", "Classic", "1.0", current = true, factory = true))
    private var upload: ByteArrayOutputStream? = null
    private var expected = 0

    override fun received(g: BluetoothGatt, frame: ByteArray) {
        if (frame.size < 4 || frame[0] != 0x5A.toByte()) return
        val length = ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF)
        if (frame.size != length + 4) return
        val payload = frame.copyOfRange(4, frame.size)
        when (frame[1].toInt()) {
            1 -> send(g, 1, byteArrayOf((width shr 8).toByte(), width.toByte(), (height shr 8).toByte(), height.toByte()))
            2 -> sendList(g)
            3 -> {
                expected = payload.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
                upload = ByteArrayOutputStream()
            }
            4 -> upload?.write(payload)
            5 -> {
                val bytes = upload?.toByteArray()
                upload = null
                val answer = if (bytes == null || bytes.size != expected) "incomplete" else install(bytes)
                if (answer.startsWith("id:")) send(g, 5, byteArrayOf(0) + answer.removePrefix("id:").toByteArray())
                else send(g, 5, byteArrayOf(1) + answer.toByteArray())
            }
            6 -> {
                val id = String(payload)
                if (faces.any { it.id == id }) faces.forEach { it.current = it.id == id }
                sendList(g)
            }
            7 -> {
                faces.removeAll { it.id == String(payload) && !it.current }
                sendList(g)
            }
        }
    }

    /** Installs the package: "id:<new id>", or why it was refused. */
    private fun install(bytes: ByteArray): String {
        var description: String? = null
        runCatching {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (entry.name.substringAfterLast('/') == "description.xml") description = String(zip.readBytes())
                }
            }
        }
        val xml = description ?: return "not a watch face"
        fun tag(name: String) = Regex("<$name>\\s*([^<]*?)\\s*</$name>").find(xml)?.groupValues?.get(1)
        if (tag("screen") != screen) return "wrong screen"
        val id = ((faces.maxOfOrNull { it.id.toIntOrNull() ?: 0 } ?: 0) + 1).toString()
        faces += Face(id, tag("title") ?: id, tag("version") ?: "", current = false, factory = false)
        return "id:$id"
    }

    private fun sendList(g: BluetoothGatt) {
        val list = JSONArray()
        faces.forEach {
            list.put(JSONObject().put("id", it.id).put("name", it.name).put("version", it.version).put("current", it.current).put("factory", it.factory))
        }
        send(g, 2, list.toString().toByteArray())
    }

    private fun send(g: BluetoothGatt, command: Int, payload: ByteArray) =
        answer(g, byteArrayOf(0x5A, command.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload)

    companion object {
        private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    }
}
