/*
 * The connection to a Huawei watch over its GATT service fe86: the app writes frames (0x5A, a
 * command, the payload's length in two bytes, the payload) to fe01 and the watch answers on fe02.
 * On connecting the app asks for the screen (PARAMS, answered with width and height); the app list
 * request asks for the installed faces (LIST, answered with a JSON array of id, name, version,
 * current, factory), kept as the device's watch-face snapshot; an install sends the package
 * (INSTALL_START with its size, INSTALL_DATA pieces, INSTALL_END, answered with a status byte and
 * the new face's id), after which the face's package name is kept and the list asked again;
 * SET_CURRENT and DELETE name a face and are answered with the list.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.huawei

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.UUID
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.HuaweiDeviceStateManager
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.btle.AbstractBTLESingleDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.btle.TransactionBuilder
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory

class HuaweiSupport : AbstractBTLESingleDeviceSupport(LOG) {
    /** The library file name of the package being installed, kept for the face it becomes. */
    private var installing: String? = null

    /** The start of a frame whose payload runs on into the next notifications. */
    private var pending: ByteArray? = null

    override fun initializeDevice(builder: TransactionBuilder): TransactionBuilder {
        builder.notify(UUID_NOTIFY, true)
        builder.write(UUID_WRITE, frame(PARAMS, ByteArray(0)))
        builder.setDeviceState(GBDevice.State.INITIALIZED)
        return builder
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        if (characteristic.uuid != UUID_NOTIFY) return false
        val data = pending?.plus(value) ?: value
        pending = null
        if (data.size < 4 || data[0] != 0x5A.toByte()) return true
        val length = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        if (data.size < 4 + length) {
            pending = data
            return true
        }
        val payload = data.copyOfRange(4, 4 + length)
        when (data[1].toInt()) {
            PARAMS -> if (payload.size >= 4) {
                HuaweiDeviceStateManager.get(gbDevice).watchfaceDeviceParams = HuaweiDeviceStateManager.WatchfaceDeviceParams(
                    ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF),
                    ((payload[2].toInt() and 0xFF) shl 8) or (payload[3].toInt() and 0xFF),
                )
            }
            LIST -> runCatching { JSONArray(String(payload, Charsets.UTF_8)) }
                .onSuccess { storeSnapshot(it) }
                .onFailure { LOG.warn("Cannot read the watch-face list", it) }
            INSTALL_END -> {
                val name = installing
                installing = null
                if (payload.isNotEmpty() && payload[0].toInt() == 0 && name != null) {
                    val id = String(payload, 1, payload.size - 1, Charsets.UTF_8)
                    prefs().edit().putString("package:${gbDevice.address}:$id", name).apply()
                }
                send(LIST, ByteArray(0))
            }
        }
        return true
    }

    private fun prefs() = context.getSharedPreferences("vitabridge_watchfaces", Context.MODE_PRIVATE)

    /** Keeps the watch's faces as the snapshot the watch-face screens read, and tells them. */
    private fun storeSnapshot(faces: JSONArray) {
        val snapshot = JSONObject().put("time", System.currentTimeMillis()).put("faces", faces)
        prefs().edit().putString("snapshot:${gbDevice.address}", snapshot.toString()).apply()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_WATCHFACES_UPDATED))
    }

    private fun send(command: Int, payload: ByteArray) {
        createTransactionBuilder("huawei $command").write(UUID_WRITE, frame(command, payload)).queue()
    }

    override fun onAppInfoReq() = send(LIST, ByteArray(0))

    override fun onAppStart(uuid: UUID, start: Boolean) =
        send(SET_CURRENT, HuaweiWatchfaceManager.fromWatchfaceUUID(uuid).toByteArray(Charsets.UTF_8))

    override fun onAppDelete(uuid: UUID) =
        send(DELETE, HuaweiWatchfaceManager.fromWatchfaceUUID(uuid).toByteArray(Charsets.UTF_8))

    override fun onInstallApp(uri: Uri) {
        val bytes = runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
            .getOrElse { LOG.warn("Cannot read {}", uri, it); return }
        installing = VitaBridgeWatchfaces.fileName(context, uri)
        val builder = createTransactionBuilder("huawei install")
        val size = bytes.size
        builder.write(UUID_WRITE, frame(INSTALL_START, byteArrayOf((size shr 24).toByte(), (size shr 16).toByte(), (size shr 8).toByte(), size.toByte())))
        for (offset in bytes.indices step CHUNK) {
            builder.write(UUID_WRITE, frame(INSTALL_DATA, bytes.copyOfRange(offset, minOf(size, offset + CHUNK))))
        }
        builder.write(UUID_WRITE, frame(INSTALL_END, ByteArray(0)))
        builder.queue()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(HuaweiSupport::class.java)
        @JvmField val UUID_SERVICE: UUID = UUID.fromString("0000fe86-0000-1000-8000-00805f9b34fb")
        @JvmField val UUID_WRITE: UUID = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb")
        @JvmField val UUID_NOTIFY: UUID = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb")
        const val ACTION_WATCHFACES_UPDATED = "vitabridge.watchfaces.UPDATED"
        const val PARAMS = 1
        const val LIST = 2
        const val INSTALL_START = 3
        const val INSTALL_DATA = 4
        const val INSTALL_END = 5
        const val SET_CURRENT = 6
        const val DELETE = 7
        private const val CHUNK = 200

        fun frame(command: Int, payload: ByteArray): ByteArray =
            byteArrayOf(0x5A, command.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload
    }
}
