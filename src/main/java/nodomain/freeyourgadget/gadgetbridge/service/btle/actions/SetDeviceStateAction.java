/*
 * A transaction step that sets the device's state and broadcasts the update without touching the
 * GATT connection. This lets a state change take effect in order, after the steps queued before
 * it.
 */
package nodomain.freeyourgadget.gadgetbridge.service.btle.actions;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.btle.BtLEAction;

/** Sets and announces the device's state as a step of a transaction. */
public class SetDeviceStateAction extends BtLEAction {
    private final GBDevice device;
    private final GBDevice.State state;
    private final Context context;

    public SetDeviceStateAction(GBDevice device, GBDevice.State state, Context context) {
        this.device = device;
        this.state = state;
        this.context = context;
    }

    @Override
    public boolean run(BluetoothGatt gatt) {
        // The state is set before the update intent is sent, so receivers of the intent see the
        // new state.
        device.setState(state);
        device.sendDeviceUpdateIntent(context);
        return true;
    }

    @Override
    public boolean expectsResult() {
        return false;
    }
}
