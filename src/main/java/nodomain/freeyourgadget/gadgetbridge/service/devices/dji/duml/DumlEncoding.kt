/*
 * Serializes a DUML message struct (the kaitai classes) into the payload bytes of a request.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml

import io.kaitai.struct.ByteBufferKaitaiStream
import io.kaitai.struct.KaitaiStruct

fun KaitaiStruct.ReadWrite.encodeToBytes(): ByteArray {
    _check()
    val io = ByteBufferKaitaiStream(1024L)
    _write(io)
    val length = io.pos()
    io.seek(0)
    return io.readBytes(length.toLong())
}
