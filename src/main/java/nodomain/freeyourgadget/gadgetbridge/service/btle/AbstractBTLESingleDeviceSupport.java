package nodomain.freeyourgadget.gadgetbridge.service.btle;

import org.slf4j.Logger;

/** A GATT support that serves exactly one device at a time. */
public abstract class AbstractBTLESingleDeviceSupport extends AbstractBTLEDeviceSupport {
    protected AbstractBTLESingleDeviceSupport(Logger logger) {
        super(logger);
    }
}
