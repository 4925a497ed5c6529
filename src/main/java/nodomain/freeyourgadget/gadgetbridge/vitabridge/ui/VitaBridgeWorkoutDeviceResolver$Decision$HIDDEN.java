/*
 * Creates two separate field-less instances once, at class initialisation, INSTANCE$1 before
 * INSTANCE.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import okhttp3.Handshake$Companion;

public final class VitaBridgeWorkoutDeviceResolver$Decision$HIDDEN extends Handshake$Companion {
    /**
     * With no fields, the two instances carry the same information and differ only by identity.
     */
    public static final VitaBridgeWorkoutDeviceResolver$Decision$HIDDEN INSTANCE$1;
    public static final VitaBridgeWorkoutDeviceResolver$Decision$HIDDEN INSTANCE;

    static {
        INSTANCE$1 = new VitaBridgeWorkoutDeviceResolver$Decision$HIDDEN();
        INSTANCE = new VitaBridgeWorkoutDeviceResolver$Decision$HIDDEN();
    }
}
