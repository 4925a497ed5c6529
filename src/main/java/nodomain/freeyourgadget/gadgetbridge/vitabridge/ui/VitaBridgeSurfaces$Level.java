/*
 * Two levels, SURFACE and NESTED, with no data or behaviour of their own.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

public enum VitaBridgeSurfaces$Level {
    SURFACE,
    NESTED,
}
