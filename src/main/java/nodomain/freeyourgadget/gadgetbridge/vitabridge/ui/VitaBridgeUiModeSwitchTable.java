/*
 * Holds a table from SinkErrorKind ordinals to switch case numbers.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.SinkErrorKind;

public abstract class VitaBridgeUiModeSwitchTable {
    public static final int[] SINK_ERROR_ORDINALS;

    static {
        // Indexed by SinkErrorKind ordinal.
        int[] mapping = new int[SinkErrorKind.values().length];
        // Ordinals 0 to 7 each get a distinct value from 1 to 8, and any later ordinal keeps 0.
        // Fewer than eight constants would make this initializer throw.
        mapping[1] = 1;
        mapping[6] = 2;
        mapping[5] = 3;
        mapping[4] = 4;
        mapping[2] = 5;
        mapping[3] = 6;
        mapping[0] = 7;
        mapping[7] = 8;
        SINK_ERROR_ORDINALS = mapping;
    }
}
