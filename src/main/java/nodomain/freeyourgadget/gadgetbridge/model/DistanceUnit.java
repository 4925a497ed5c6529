package nodomain.freeyourgadget.gadgetbridge.model;

/** The unit system for distances, as the `unit_distance` preference stores it. */
public enum DistanceUnit {
    METRIC("metric"),
    IMPERIAL("imperial");

    public final String prefValue;

    DistanceUnit(String prefValue) {
        this.prefValue = prefValue;
    }

    public static DistanceUnit fromPrefValue(String value) {
        return IMPERIAL.prefValue.equals(value) ? IMPERIAL : METRIC;
    }
}
