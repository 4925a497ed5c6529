package nodomain.freeyourgadget.gadgetbridge.devices;

/** A coordinator of a Bluetooth LE device. */
public abstract class AbstractBLEDeviceCoordinator extends AbstractDeviceCoordinator {
    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.BLE;
    }
}
