/*
 * Holds one hydration record: an int day and a volume in millilitres, both primitive and stored in
 * NOT NULL columns by GenericHydrationSampleDao.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** Water drunk at one time. */
public class GenericHydrationSample extends AbstractTimeSample {
    public int day;
    public double volumeMl;

    public GenericHydrationSample() {
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public double getVolumeMl() {
        return volumeMl;
    }

    public void setVolumeMl(double volumeMl) {
        this.volumeMl = volumeMl;
    }
}
