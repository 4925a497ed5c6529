/*
 * Writes a byte value to a characteristic, choosing the write type from its properties, and always
 * waits for a device callback before the next step runs.
 */
package nodomain.freeyourgadget.gadgetbridge.service.btle.actions;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import nodomain.freeyourgadget.gadgetbridge.service.btle.BtLEAction;

/** Writes bytes to a characteristic and waits for the device to confirm. */
public class WriteAction extends BtLEAction {
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;

    public WriteAction(BluetoothGattCharacteristic characteristic, byte[] value) {
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean run(BluetoothGatt gatt) {
        // Write-without-response is used only when the characteristic offers it and lacks plain
        // write. For example, properties with both bits set give WRITE_TYPE_DEFAULT.
        int writeType = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, the value and write type go with the call, and the returned status is 0
            // on success. Older APIs need them set on the characteristic first and return a
            // boolean.
            return gatt.writeCharacteristic(characteristic, value, writeType) == 0;
        }
        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    @Override
    public boolean expectsResult() {
        return true;
    }
}
