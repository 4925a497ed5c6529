package nodomain.freeyourgadget.gadgetbridge.entities;

/** A device event (such as the start or end of sleep) with its event code, type and data. */
public class GarminEventSample extends AbstractTimeSample {
    public int event;
    public int eventType;
    public Long data;

    public GarminEventSample() {
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public Long getData() {
        return data;
    }

    public void setData(Long data) {
        this.data = data;
    }
}
