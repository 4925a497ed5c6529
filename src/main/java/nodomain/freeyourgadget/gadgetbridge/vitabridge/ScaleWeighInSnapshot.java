/*
 * Immutable value holder for one scale reading: the device's address and name, the reading time,
 * the weight and an int count, all set once by the constructor. equals, hashCode and toString use
 * all five fields, so two snapshots with the same values act as the same key in a map or set.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

/**
 * Snapshot of a single scale weigh-in.
 */
public final class ScaleWeighInSnapshot {
    public final String deviceAddress;
    public final String deviceName;
    /** Reading time in milliseconds. */
    public final long timestampMs;
    /** Body weight in kilograms. */
    public final float weightKg;
    /**
     * Stored unchanged; nothing in this class checks its range or sign.
     */
    public final int fieldsWritten;

    /**
     * No argument is checked, so a null address or name is stored without error but makes equals
     * and hashCode throw NullPointerException later.
     */
    public ScaleWeighInSnapshot(String deviceAddress,
                                String deviceName,
                                long timestampMs,
                                float weightKg,
                                int fieldsWritten) {
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
        this.timestampMs = timestampMs;
        this.weightKg = weightKg;
        this.fieldsWritten = fieldsWritten;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScaleWeighInSnapshot)) {
            return false;
        }
        ScaleWeighInSnapshot snapshot = (ScaleWeighInSnapshot) o;
        // Float.compare counts NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // Float.hashCode, so equal snapshots always hash alike.
        return deviceAddress.equals(snapshot.deviceAddress)
                && deviceName.equals(snapshot.deviceName)
                && timestampMs == snapshot.timestampMs
                && Float.compare(weightKg, snapshot.weightKg) == 0
                && fieldsWritten == snapshot.fieldsWritten;
    }

    @Override
    public int hashCode() {
        int result = deviceAddress.hashCode();
        result = result * 31 + deviceName.hashCode();
        result = result * 31 + Long.hashCode(timestampMs);
        result = result * 31 + Float.hashCode(weightKg);
        result = result * 31 + Integer.hashCode(fieldsWritten);
        return result;
    }

    @Override
    public String toString() {
        return "ScaleWeighInSnapshot(deviceAddress=" + deviceAddress
                + ", deviceName=" + deviceName
                + ", timestampMs=" + timestampMs
                + ", weightKg=" + weightKg
                + ", fieldsWritten=" + fieldsWritten + ")";
    }
}
