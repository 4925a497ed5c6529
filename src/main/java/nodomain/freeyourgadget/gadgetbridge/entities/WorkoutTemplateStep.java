package nodomain.freeyourgadget.gadgetbridge.entities;

/** One top-level step (with its nested steps) of a stored workout template, at its position. */
public class WorkoutTemplateStep {
    public Long id;
    public long templateId;
    public int position;
    /** The step and its children as JSON. */
    public String data;

    public WorkoutTemplateStep() {
    }

    public WorkoutTemplateStep(Long id, long templateId, int position, String data) {
        this.id = id;
        this.templateId = templateId;
        this.position = position;
        this.data = data;
    }
}
