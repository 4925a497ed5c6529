package nodomain.freeyourgadget.gadgetbridge.entities;

/** A workout (activity summary) whose writing to Health Connect failed, with the reason. */
public class HealthConnectWorkoutSyncFailure {
    public Long id;
    public long summaryId;
    public String message;

    public HealthConnectWorkoutSyncFailure() {
    }

    public HealthConnectWorkoutSyncFailure(Long id, long summaryId, String message) {
        this.id = id;
        this.summaryId = summaryId;
        this.message = message;
    }
}
