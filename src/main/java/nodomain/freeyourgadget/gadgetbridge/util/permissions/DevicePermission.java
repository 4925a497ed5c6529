package nodomain.freeyourgadget.gadgetbridge.util.permissions;

/** A permission a device needs, how much it matters, and why (a string resource). */
public class DevicePermission {
    public enum Section {
        RECOMMENDED,
        OPTIONAL
    }

    private final GBPermission permission;
    private final Section section;
    private final int rationale;

    public DevicePermission(GBPermission permission, Section section, int rationale) {
        this.permission = permission;
        this.section = section;
        this.rationale = rationale;
    }

    public GBPermission getPermission() {
        return permission;
    }

    public Section getSection() {
        return section;
    }

    public int getRationale() {
        return rationale;
    }
}
