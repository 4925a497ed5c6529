/*
 * Three action modes for the live heart-rate card: START, STOP and DEVICE_CONTROLLED.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

public enum VitaBridgeLiveHrCardBinder$ActionMode {
    START,
    STOP,
    DEVICE_CONTROLLED;

}
