package nodomain.freeyourgadget.gadgetbridge.entities;

/** A stored workout template of one device; its steps are rows of {@link WorkoutTemplateStep}. */
public class WorkoutTemplate {
    public Long id;
    public long deviceId;
    public String name;
    public int activityKind;
    public String note;

    public WorkoutTemplate() {
    }

    public WorkoutTemplate(Long id, long deviceId, String name, int activityKind, String note) {
        this.id = id;
        this.deviceId = deviceId;
        this.name = name;
        this.activityKind = activityKind;
        this.note = note;
    }
}
