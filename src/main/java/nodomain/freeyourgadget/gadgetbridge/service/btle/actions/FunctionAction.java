/*
 * Wraps a consumer of the GATT connection as a transaction step that counts as finished once the
 * consumer returns, so the next step follows without waiting for a device callback.
 */
package nodomain.freeyourgadget.gadgetbridge.service.btle.actions;

import android.bluetooth.BluetoothGatt;

import java.util.function.Consumer;

import nodomain.freeyourgadget.gadgetbridge.service.btle.BtLEAction;

/** Runs code on the connection as a step of a transaction. */
public class FunctionAction extends BtLEAction {
    private final Consumer<BluetoothGatt> function;

    public FunctionAction(Consumer<BluetoothGatt> function) {
        this.function = function;
    }

    @Override
    public boolean run(BluetoothGatt gatt) {
        function.accept(gatt);
        // Reports success whenever the function returns normally.
        return true;
    }

    @Override
    public boolean expectsResult() {
        return false;
    }
}
