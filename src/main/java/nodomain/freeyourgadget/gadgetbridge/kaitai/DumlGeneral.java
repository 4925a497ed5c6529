/*
 * Messages of the DUML general command set that the gallery uses: the file transfer messages of
 * command 0x26. Each starts with magic 0x4a, the message type, a length-and-flags word (low 12
 * bits: the message length; 0x1000: sent by the app; 0x2000: the last data fragment), the
 * transfer id and the fragment index, all little-endian.
 */
package nodomain.freeyourgadget.gadgetbridge.kaitai;

import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

public class DumlGeneral {
    public static final int MSG_LIST = 1;
    public static final int MSG_DATA = 2;
    public static final int MSG_RESPONSE = 3;
    public static final int MSG_ACK = 4;
    public static final int MSG_DELETE = 5;

    /** The app's acknowledgement of a finished (or abandoned) transfer. */
    public static class FileTransferAck extends KaitaiStruct.ReadWrite {
        private int magic;
        private int msgType;
        private int lengthFlags;
        private int transferId;
        private long fragmentIndex;
        private long status;

        public FileTransferAck(KaitaiStream _io) {
            super(_io);
            if (_io != null) _read();
        }

        @Override
        public void _read() {
            magic = _io.readU1();
            msgType = _io.readU1();
            lengthFlags = _io.readU2le();
            transferId = _io.readU2le();
            fragmentIndex = _io.readU4le();
            status = _io.readU4le();
        }

        @Override
        public void _write_Seq() {
            _io.writeU1(magic);
            _io.writeU1(msgType);
            _io.writeU2le(lengthFlags);
            _io.writeU2le(transferId);
            _io.writeU4le(fragmentIndex);
            _io.writeU4le(status);
        }

        @Override
        public void _check() {
            _dirty = false;
        }

        @Override
        public void _fetchInstances() {
        }

        public int transferId() {
            return transferId;
        }

        public long status() {
            return status;
        }

        public void setMagic(int magic) {
            this.magic = magic;
            _dirty = true;
        }

        public void setMsgType(int msgType) {
            this.msgType = msgType;
            _dirty = true;
        }

        public void setLengthFlags(int lengthFlags) {
            this.lengthFlags = lengthFlags;
            _dirty = true;
        }

        public void setTransferId(int transferId) {
            this.transferId = transferId;
            _dirty = true;
        }

        public void setFragmentIndex(long fragmentIndex) {
            this.fragmentIndex = fragmentIndex;
            _dirty = true;
        }

        public void setStatus(long status) {
            this.status = status;
            _dirty = true;
        }
    }

    /** The camera's reply to a list request: the transfer header and a status byte (0: accepted). */
    public static class FileTransferResponse extends KaitaiStruct.ReadOnly {
        private int transferId;
        private int status;

        public FileTransferResponse(KaitaiStream _io) {
            super(_io);
            _read();
        }

        @Override
        public void _read() {
            _io.readBytes(4);
            transferId = _io.readU2le();
            _io.readU4le();
            status = _io.readU1();
        }

        public int transferId() {
            return transferId;
        }

        public Integer status() {
            return status;
        }
    }

    /** The camera's reply to a delete request: the transfer header and a status byte (0: deleted). */
    public static class FileTransferDeleteResponse extends KaitaiStruct.ReadOnly {
        private int status;

        public FileTransferDeleteResponse(KaitaiStream _io) {
            super(_io);
            _read();
        }

        @Override
        public void _read() {
            _io.readBytes(10);
            status = _io.readU1();
        }

        public Integer status() {
            return status;
        }
    }
}
