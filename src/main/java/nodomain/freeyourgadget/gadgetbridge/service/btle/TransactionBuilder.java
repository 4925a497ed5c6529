/*
 * Builds the ordered list of steps for one named transaction and hands it to the support's queue.
 * The UUID overloads look the characteristic up through the support first. write and notify add no
 * step when the characteristic is null, so a missing characteristic shortens the transaction
 * instead of failing it.
 */
package nodomain.freeyourgadget.gadgetbridge.service.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.btle.actions.NotifyAction;
import nodomain.freeyourgadget.gadgetbridge.service.btle.actions.SetDeviceStateAction;
import nodomain.freeyourgadget.gadgetbridge.service.btle.actions.WriteAction;

/**
 * Collects the steps of one exchange with a device; {@link #queue()} hands them to the device's
 * connection, which runs them in order, each after the previous one was confirmed.
 */
public class TransactionBuilder {
    private final String name;
    private final AbstractBTLEDeviceSupport support;
    private final List<BtLEAction> actions = new ArrayList<>();

    public TransactionBuilder(String name, AbstractBTLEDeviceSupport support) {
        this.name = name;
        this.support = support;
    }

    public String getName() {
        return name;
    }

    public List<BtLEAction> getActions() {
        // Returns the live list, not a copy, so any change the caller makes alters this
        // transaction.
        return actions;
    }

    public TransactionBuilder add(BtLEAction action) {
        actions.add(action);
        return this;
    }

    public TransactionBuilder write(BluetoothGattCharacteristic characteristic, byte... value) {
        // A null characteristic, for example one the device does not offer, adds nothing, but the
        // builder is still returned for chaining.
        if (characteristic != null) {
            add(new WriteAction(characteristic, value));
        }
        return this;
    }

    /** Writes to the characteristic of that UUID among the device's supported services. */
    public TransactionBuilder write(UUID characteristic, byte[] value) {
        return write(support.getCharacteristic(characteristic), value);
    }

    public TransactionBuilder notify(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic != null) {
            add(new NotifyAction(characteristic, enable));
        }
        return this;
    }

    public TransactionBuilder notify(UUID characteristic, boolean enable) {
        return notify(support.getCharacteristic(characteristic), enable);
    }

    public TransactionBuilder setDeviceState(GBDevice.State state) {
        // The device and context are captured now, but the state is applied only when the step
        // runs, after the steps queued before it.
        return add(new SetDeviceStateAction(support.getDevice(), state, support.getContext()));
    }

    public void queue() {
        // Nothing runs before this call, because the builder itself sends nothing to the device.
        support.queue(this);
    }
}
