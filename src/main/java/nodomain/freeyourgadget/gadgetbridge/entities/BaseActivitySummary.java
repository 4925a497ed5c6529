/*
 * Holds one workout record as BaseActivitySummaryDao reads and writes it, with the dates stored as
 * epoch milliseconds; attaching the record through that DAO fills device from deviceId.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** A recorded workout: its kind, start and end, and the summary values as JSON. */
public class BaseActivitySummary {
    /**
     * Null until the first insert, when the DAO writes the generated row id back here.
     */
    public Long id;
    public String name;
    /**
     * startTime and endTime map to NOT NULL columns, so both must be set before the record is
     * inserted.
     */
    public java.util.Date startTime;
    public java.util.Date endTime;
    public int activityKind;
    public String summaryData;
    public long deviceId;
    public long userId;

    public BaseActivitySummary() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.Date getStartTime() {
        return startTime;
    }

    public void setStartTime(java.util.Date startTime) {
        this.startTime = startTime;
    }

    public java.util.Date getEndTime() {
        return endTime;
    }

    public void setEndTime(java.util.Date endTime) {
        this.endTime = endTime;
    }

    public int getActivityKind() {
        return activityKind;
    }

    public void setActivityKind(int activityKind) {
        this.activityKind = activityKind;
    }

    public String getSummaryData() {
        return summaryData;
    }

    public void setSummaryData(String summaryData) {
        this.summaryData = summaryData;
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

    /** The device that recorded it, read from the session it was loaded with. */
    public Device device;

    public Device getDevice() {
        return device;
    }

    /**
     * Keeps deviceId in step with the object by copying its id; the argument must not be null,
     * since device.id is read at once.
     */
    public void setDevice(Device device) {
        this.device = device;
        this.deviceId = device.id;
    }
}
