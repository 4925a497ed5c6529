package nodomain.freeyourgadget.gadgetbridge.entities;

/**
 * How far a device's data of one kind has been written to Health Connect: the time (ms) of the
 * newest sample written.
 */
public class HealthConnectSyncState {
    public Long id;
    public String deviceAddress;
    public String dataType;
    public long lastSyncedTimestamp;

    public HealthConnectSyncState() {
    }

    public HealthConnectSyncState(Long id, String deviceAddress, String dataType, long lastSyncedTimestamp) {
        this.id = id;
        this.deviceAddress = deviceAddress;
        this.dataType = dataType;
        this.lastSyncedTimestamp = lastSyncedTimestamp;
    }
}
