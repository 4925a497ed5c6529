/*
 * Holds one contact as ContactDao stores it; contactId is the caller-supplied string key, not a
 * generated number, and name and number may be null.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** A phone contact stored for a device. */
public class Contact {
    /**
     * Must be set, and unique in the table, before insert, since it is the primary key.
     */
    public String contactId;
    public long deviceId;
    public long userId;
    public String name;
    public String number;

    public Contact() {
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
