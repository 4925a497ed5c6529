package nodomain.freeyourgadget.gadgetbridge.entities;

/** A stored sample of one device and user at a time in epoch milliseconds. */
public abstract class AbstractTimeSample {
    public long timestamp;
    public long deviceId;
    public long userId;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
