/*
 * Messages of the DUML camera command set that the gallery uses: the reply to a favorite (star
 * flag) change, a status byte (0: applied).
 */
package nodomain.freeyourgadget.gadgetbridge.kaitai;

import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

public class DumlCamera {
    public static class FileStarFlagSetResponse extends KaitaiStruct.ReadOnly {
        private int status;

        public FileStarFlagSetResponse(KaitaiStream _io) {
            super(_io);
            _read();
        }

        @Override
        public void _read() {
            status = _io.readU1();
        }

        public Integer status() {
            return status;
        }
    }
}
