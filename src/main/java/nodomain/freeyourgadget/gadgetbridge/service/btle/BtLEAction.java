package nodomain.freeyourgadget.gadgetbridge.service.btle;

import android.bluetooth.BluetoothGatt;

/** One step of a transaction on a connected device. */
public abstract class BtLEAction {
    /** Starts the step; false when it could not be started. */
    public abstract boolean run(BluetoothGatt gatt);

    /** Whether the step is done only when the device answers (a write or descriptor callback). */
    public abstract boolean expectsResult();
}
