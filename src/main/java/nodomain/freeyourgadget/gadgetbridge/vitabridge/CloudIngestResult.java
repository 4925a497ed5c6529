/*
 * Immutable summary of one ingest delivery: an id string, a mode string, a deduplicated flag, six
 * counters and a retention day count. Value equality covers all ten fields, hashing folds them in
 * constructor order, and toString lists them in that same order. deliveryId and mode are
 * dereferenced directly, so they must be non-null for equals and hashCode.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class CloudIngestResult {
    public final int acceptedEvents;
    public final int acceptedRecords;
    /**
     * activeRecordCount and maxRecordsPerAccount are independent ints; nothing here checks that
     * the first stays at or below the second.
     */
    public final int activeRecordCount;
    public final boolean deduplicated;
    public final String deliveryId;
    public final int deletedRecords;
    public final int ignoredEvents;
    public final int maxRecordsPerAccount;
    public final String mode;
    public final int retentionDays;

    /**
     * Ten positional parameters, seven of them ints, in an order that differs from the field
     * declarations, so swapping two int arguments compiles silently. The order is deliveryId,
     * mode, deduplicated, acceptedRecords, deletedRecords, acceptedEvents, ignoredEvents,
     * activeRecordCount, maxRecordsPerAccount, retentionDays.
     */
    public CloudIngestResult(String deliveryId, String mode, boolean deduplicated, int acceptedRecords, int deletedRecords, int acceptedEvents, int ignoredEvents, int activeRecordCount, int maxRecordsPerAccount, int retentionDays) {
        this.deliveryId = deliveryId;
        this.mode = mode;
        this.deduplicated = deduplicated;
        this.acceptedRecords = acceptedRecords;
        this.deletedRecords = deletedRecords;
        this.acceptedEvents = acceptedEvents;
        this.ignoredEvents = ignoredEvents;
        this.activeRecordCount = activeRecordCount;
        this.maxRecordsPerAccount = maxRecordsPerAccount;
        this.retentionDays = retentionDays;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudIngestResult)) {
            return false;
        }
        CloudIngestResult cloudIngestResult = (CloudIngestResult) obj;
        // The String fields are compared first with equals, then the primitives with ==; the first
        // mismatch stops the chain.
        return this.deliveryId.equals(cloudIngestResult.deliveryId) && this.mode.equals(cloudIngestResult.mode) && this.deduplicated == cloudIngestResult.deduplicated && this.acceptedRecords == cloudIngestResult.acceptedRecords && this.deletedRecords == cloudIngestResult.deletedRecords && this.acceptedEvents == cloudIngestResult.acceptedEvents && this.ignoredEvents == cloudIngestResult.ignoredEvents && this.activeRecordCount == cloudIngestResult.activeRecordCount && this.maxRecordsPerAccount == cloudIngestResult.maxRecordsPerAccount && this.retentionDays == cloudIngestResult.retentionDays;
    }

    @Override
    public final int hashCode() {
        // The fold starts from deliveryId and ends with retentionDays, multiplying by 31 at each
        // of the nine steps; the intermediate products can overflow and wrap, as Java int
        // arithmetic does.
        return Integer.hashCode(this.retentionDays) + ((Integer.hashCode(this.maxRecordsPerAccount) + ((Integer.hashCode(this.activeRecordCount) + ((Integer.hashCode(this.ignoredEvents) + ((Integer.hashCode(this.acceptedEvents) + ((Integer.hashCode(this.deletedRecords) + ((Integer.hashCode(this.acceptedRecords) + ((Boolean.hashCode(this.deduplicated) + ((this.mode.hashCode() + (this.deliveryId.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // StringBuilder keeps the constructor's field order, so logged output reads in argument
        // order.
        StringBuilder sb = new StringBuilder("CloudIngestResult(deliveryId=");
        sb.append(this.deliveryId);
        sb.append(", mode=");
        sb.append(this.mode);
        sb.append(", deduplicated=");
        sb.append(this.deduplicated);
        sb.append(", acceptedRecords=");
        sb.append(this.acceptedRecords);
        sb.append(", deletedRecords=");
        sb.append(this.deletedRecords);
        sb.append(", acceptedEvents=");
        sb.append(this.acceptedEvents);
        sb.append(", ignoredEvents=");
        sb.append(this.ignoredEvents);
        sb.append(", activeRecordCount=");
        sb.append(this.activeRecordCount);
        sb.append(", maxRecordsPerAccount=");
        sb.append(this.maxRecordsPerAccount);
        sb.append(", retentionDays=");
        sb.append(this.retentionDays);
        sb.append(")");
        return sb.toString();
    }
}
