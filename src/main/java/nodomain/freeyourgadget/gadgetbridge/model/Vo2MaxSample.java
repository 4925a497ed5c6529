package nodomain.freeyourgadget.gadgetbridge.model;

/** A VO2 max estimate in ml/kg/min, of the sport it was estimated for. */
public interface Vo2MaxSample extends TimeSample {
    enum Type {
        ANY,
        GENERAL,
        RUNNING,
        CYCLING
    }

    Type getType();

    float getValue();
}
