package nodomain.freeyourgadget.gadgetbridge.model;

/** The body's energy level from 0 to 100. */
public interface BodyEnergySample extends TimeSample {
    int getEnergy();
}
