package nodomain.freeyourgadget.gadgetbridge.model;

/** A blood-oxygen saturation in percent. */
public interface Spo2Sample extends TimeSample {
    int getSpo2();
}
