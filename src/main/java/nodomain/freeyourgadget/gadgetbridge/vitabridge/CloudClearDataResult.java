/*
 * Immutable triple of deletion counts for records, events and devices, with field-wise equality,
 * hashing and a text form.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class CloudClearDataResult {
    public final int deletedDevices;
    public final int deletedEvents;
    public final int deletedRecords;

    /**
     * The parameters run records, events, devices, while the fields are declared in the reverse
     * order; positional callers must follow the constructor, not the field list.
     */
    public CloudClearDataResult(int deletedRecords, int deletedEvents, int deletedDevices) {
        this.deletedRecords = deletedRecords;
        this.deletedEvents = deletedEvents;
        this.deletedDevices = deletedDevices;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudClearDataResult)) {
            return false;
        }
        CloudClearDataResult cloudClearDataResult = (CloudClearDataResult) obj;
        return this.deletedRecords == cloudClearDataResult.deletedRecords && this.deletedEvents == cloudClearDataResult.deletedEvents && this.deletedDevices == cloudClearDataResult.deletedDevices;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so records 2, events 3 and devices 4 give
        // (2*31+3)*31+4 = 2019.
        return Integer.hashCode(this.deletedDevices) + ((Integer.hashCode(this.deletedEvents) + (Integer.hashCode(this.deletedRecords) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Builds text in constructor order, for example CloudClearDataResult(deletedRecords=2,
        // deletedEvents=3, deletedDevices=4).
        StringBuilder sb = new StringBuilder("CloudClearDataResult(deletedRecords=");
        sb.append(this.deletedRecords);
        sb.append(", deletedEvents=");
        sb.append(this.deletedEvents);
        sb.append(", deletedDevices=");
        sb.append(this.deletedDevices);
        sb.append(")");
        return sb.toString();
    }
}
