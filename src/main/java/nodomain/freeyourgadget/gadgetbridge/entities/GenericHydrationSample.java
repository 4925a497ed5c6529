package nodomain.freeyourgadget.gadgetbridge.entities;

/** Water drunk at one time. */
public class GenericHydrationSample extends AbstractTimeSample {
    public int day;
    public int volumeMl;

    public GenericHydrationSample() {
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getVolumeMl() {
        return volumeMl;
    }

    public void setVolumeMl(int volumeMl) {
        this.volumeMl = volumeMl;
    }
}
