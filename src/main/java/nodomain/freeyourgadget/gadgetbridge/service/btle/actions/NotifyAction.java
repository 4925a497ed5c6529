/*
 * Enables or disables a characteristic's notifications in two stages: first the local GATT
 * subscription, then a write to the device's client configuration descriptor. Whether the step
 * waits for a callback is known only after run, because expectsResult becomes true only once run
 * reaches a descriptor write.
 */
package nodomain.freeyourgadget.gadgetbridge.service.btle.actions;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import java.util.UUID;

import nodomain.freeyourgadget.gadgetbridge.service.btle.BtLEAction;

/**
 * Turns the device's notifications of a characteristic on or off: locally, then on the device
 * through its client configuration descriptor, waiting for that write when there is one.
 */
public class NotifyAction extends BtLEAction {
    /**
     * The standard client characteristic configuration descriptor, 0x2902.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothGattCharacteristic characteristic;
    private final boolean enable;
    /**
     * Stays false until run reaches the descriptor, and stays false when the characteristic has
     * none. expectsResult must therefore be read after run.
     */
    private boolean waitsForDescriptor;

    public NotifyAction(BluetoothGattCharacteristic characteristic, boolean enable) {
        this.characteristic = characteristic;
        this.enable = enable;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean run(BluetoothGatt gatt) {
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return true;
        }
        // Disabling writes the disable value. Enabling prefers indications whenever the
        // characteristic has the indicate property, even if it also supports notify.
        byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        waitsForDescriptor = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, the value goes with the call, and the returned status is 0 on success.
            // Older APIs need the value set on the descriptor first and return a boolean.
            return gatt.writeDescriptor(descriptor, value) == 0;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public boolean expectsResult() {
        return waitsForDescriptor;
    }
}
