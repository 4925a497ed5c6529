package nodomain.freeyourgadget.gadgetbridge.entities;

/** The stored notification settings of one app: its package and the settings as JSON. */
public class NotificationAppEntry {
    public Long id;
    public String packageName;
    public String config;

    public NotificationAppEntry() {
    }

    public NotificationAppEntry(Long id, String packageName, String config) {
        this.id = id;
        this.packageName = packageName;
        this.config = config;
    }
}
