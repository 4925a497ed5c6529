package nodomain.freeyourgadget.gadgetbridge.model;

/** How the acute training load stands against the chronic one. */
public enum TrainingLoadStatus {
    LOW,
    OPTIMAL,
    HIGH,
    VERY_HIGH
}
