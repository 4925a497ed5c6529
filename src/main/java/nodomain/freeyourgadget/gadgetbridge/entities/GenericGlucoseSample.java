/*
 * Holds one glucose value for GenericGlucoseSampleDao, stored as a non-null REAL next to the
 * inherited timestamp, device and user.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** A blood glucose reading in mg/dL. */
public class GenericGlucoseSample extends AbstractTimeSample {
    public double valueMgDl;

    public GenericGlucoseSample() {
    }

    public double getValueMgDl() {
        return valueMgDl;
    }

    public void setValueMgDl(double valueMgDl) {
        this.valueMgDl = valueMgDl;
    }
}
