package nodomain.freeyourgadget.gadgetbridge.model;

/** A blood pressure reading in mmHg. */
public interface BloodPressureSample extends TimeSample {
    int getBpSystolic();

    int getBpDiastolic();
}
