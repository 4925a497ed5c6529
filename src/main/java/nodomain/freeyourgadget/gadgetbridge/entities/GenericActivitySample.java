package nodomain.freeyourgadget.gadgetbridge.entities;

/** An activity sample put together from a device's separately stored streams. */
public class GenericActivitySample extends AbstractActivitySample {
}
