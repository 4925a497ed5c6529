/*
 * A DUML packet decoded into its message: the file transfer replies of the general command set
 * (command 0x26) and the camera's reply to a favorite (star flag) change. Other packets have no
 * payload struct.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml.messages

import io.kaitai.struct.ByteBufferKaitaiStream
import nodomain.freeyourgadget.gadgetbridge.kaitai.DumlCamera
import nodomain.freeyourgadget.gadgetbridge.kaitai.DumlGeneral
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml.DumlPacket
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.gallery.DjiFileList

class DumlCommand(val packet: DumlPacket, val payload: Any?) {
    companion object {
        fun decode(packet: DumlPacket): DumlCommand {
            val io = ByteBufferKaitaiStream(packet.payload)
            val payload = when {
                packet.cmdSet == 0 && packet.cmd == 0x26 && packet.payload.size > 1 -> when (packet.payload[1].toInt()) {
                    DumlGeneral.MSG_RESPONSE -> DumlGeneral.FileTransferResponse(io)
                    DumlGeneral.MSG_DELETE -> DumlGeneral.FileTransferDeleteResponse(io)
                    else -> null
                }
                packet.cmdSet == 2 && packet.cmd == DjiFileList.STAR_FLAG_SET_CMD -> DumlCamera.FileStarFlagSetResponse(io)
                else -> null
            }
            return DumlCommand(packet, payload)
        }
    }
}
