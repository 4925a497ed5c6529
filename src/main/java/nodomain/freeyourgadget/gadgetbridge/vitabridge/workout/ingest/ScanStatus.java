/*
 * The ways a scan can end; ScanSummary carries one as its status.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest;

public enum ScanStatus {
    OK,
    NOT_CONFIGURED,
    PERMISSION_REVOKED,
    THROTTLED
}
