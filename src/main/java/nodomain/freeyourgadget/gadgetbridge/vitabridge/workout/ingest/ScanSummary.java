/*
 * Immutable tally of one scan: a status plus the counts of files scanned, imported, duplicate and
 * failed. Equality covers all five fields, so two summaries can be compared directly.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest;

public final class ScanSummary {
    public final ScanStatus status;
    public final int scannedFiles;
    public final int importedCount;
    public final int duplicateCount;
    public final int errorCount;

    public ScanSummary(ScanStatus status, int scannedFiles, int importedCount, int duplicateCount, int errorCount) {
        this.status = status;
        this.scannedFiles = scannedFiles;
        this.importedCount = importedCount;
        this.duplicateCount = duplicateCount;
        this.errorCount = errorCount;
    }

    // Counts start at zero; the error count is 1 unless bit 0x10 of the mask is set.
    public ScanSummary(ScanStatus status, int defaultsMask) {
        // With a mask of 0x10 or 0x30 the error count is 0. With a mask of 0 or 0x0F it is 1.
        this(status, 0, 0, 0, (defaultsMask & 0x10) != 0 ? 0 : 1);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScanSummary)) return false;
        ScanSummary that = (ScanSummary) o;
        // Enum constants are singletons, so comparing them by reference is enough.
        if (this.status != that.status) return false;
        if (this.scannedFiles != that.scannedFiles) return false;
        if (this.importedCount != that.importedCount) return false;
        if (this.duplicateCount != that.duplicateCount) return false;
        return this.errorCount == that.errorCount;
    }

    public int hashCode() {
        // This is a polynomial hash with base 31. For counts (2,1,0,1) it is
        // (((h·31+2)·31+1)·31+0)·31+1, where h is the status hash. Overflow wraps silently.
        int result = this.status.hashCode();
        result = 31 * result + this.scannedFiles;
        result = 31 * result + this.importedCount;
        result = 31 * result + this.duplicateCount;
        return 31 * result + this.errorCount;
    }

    public String toString() {
        return "ScanSummary(status=" + this.status + ", scannedFiles=" + this.scannedFiles + ", importedCount=" + this.importedCount + ", duplicateCount=" + this.duplicateCount + ", errorCount=" + this.errorCount + ")";
    }
}
