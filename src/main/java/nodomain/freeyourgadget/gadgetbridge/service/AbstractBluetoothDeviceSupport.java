package nodomain.freeyourgadget.gadgetbridge.service;

/**
 * A support for a Bluetooth device that does its own listening (such as a scale that is only
 * heard in its advertisements), with the adapter the service hands it.
 */
public abstract class AbstractBluetoothDeviceSupport extends AbstractDeviceSupport {
}
