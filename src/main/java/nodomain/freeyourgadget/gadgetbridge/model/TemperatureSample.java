package nodomain.freeyourgadget.gadgetbridge.model;

/** A temperature in degrees Celsius; the type tells where it was taken (1 body, 2 skin). */
public interface TemperatureSample extends TimeSample {
    float getTemperature();

    int getTemperatureType();
}
