/*
 * Five button tones, from primary through two danger variants.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

public enum VitaBridgeButtons$Tone {
    PRIMARY,
    TONAL,
    SECONDARY,
    DANGER_SOLID,
    DANGER_TONAL;

}
