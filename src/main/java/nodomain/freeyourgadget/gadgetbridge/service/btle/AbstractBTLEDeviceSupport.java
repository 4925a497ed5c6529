/*
 * Opens a GATT client to the device's address. On the main thread it then marks the device
 * connected, discovers services, indexes the characteristics of the services the subclass added,
 * and queues the subclass's initialization transaction. Transactions add their steps to one shared
 * queue that runNext works through in order. A step that expects a result stays pending until the
 * characteristic-write or descriptor-write callback clears it, and only then does the next step
 * start. Platform callbacks are reposted to the main-thread handler, while the queue and the
 * pending step are guarded by the queue's lock; a disconnect or dispose drops every waiting step.
 */
package nodomain.freeyourgadget.gadgetbridge.service.btle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.AbstractDeviceSupport;

/**
 * A support for a Bluetooth LE device reached over GATT: it connects, discovers the services the
 * subclass declared, runs the subclass's initialization transaction, and passes notifications to
 * {@link #onCharacteristicChanged}. Transactions run one step at a time on the main thread; a step
 * that expects an answer waits for the device's write confirmation.
 */
@SuppressLint("MissingPermission")
public abstract class AbstractBTLEDeviceSupport extends AbstractDeviceSupport {
    /**
     * The Bluetooth LE default ATT MTU; mMTU starts here and is replaced when the stack reports a
     * negotiated value.
     */
    public static final int DEFAULT_MTU = 23;

    protected final Logger logger;
    /**
     * Ordered set, so adding a service twice has no effect. It must be filled before service
     * discovery, because only these services' characteristics are indexed.
     */
    private final Set<UUID> supportedServices = new LinkedHashSet<>();
    /**
     * Keyed by characteristic UUID alone; if two supported services share a characteristic UUID,
     * the one seen last during discovery wins.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<BtLEAction> queue = new ArrayDeque<>();
    /**
     * The step that started and now awaits its confirmation; while it is set, runNext starts
     * nothing else.
     */
    private BtLEAction pending;
    private BluetoothGatt gatt;
    private boolean connected;
    /**
     * Written directly on the callback thread by onMtuChanged, unlike the other connection state,
     * which the handler updates.
     */
    public int mMTU = DEFAULT_MTU;

    protected AbstractBTLEDeviceSupport(Logger logger) {
        this.logger = logger;
    }

    /** The largest payload of one write at the given MTU. */
    public static int calcMaxWriteChunk(int mtu) {
        // Each ATT write packet spends 3 bytes on opcode and handle, so at the default MTU of 23
        // one write carries at most 20 bytes.
        return mtu - 3;
    }

    public void addSupportedService(UUID service) {
        supportedServices.add(service);
    }

    /** The discovered characteristic of that UUID in a supported service, or null. */
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    public TransactionBuilder createTransactionBuilder(String name) {
        return new TransactionBuilder(name, this);
    }

    /** Adds the steps that set the device up once its services are known; it ends initialized. */
    protected abstract TransactionBuilder initializeDevice(TransactionBuilder builder);

    /** A notification from the device; true when it was handled. */
    public boolean onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        return false;
    }

    /** The link dropped; what belonged to the connection can be reset. */
    protected void onConnectionLost() {
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean connect() {
        // Without an adapter nothing can start; the false return lets the service drop this
        // support and mark the device not connected.
        if (btAdapter == null) {
            return false;
        }
        BluetoothDevice device = btAdapter.getRemoteDevice(gbDevice.getAddress());
        gbDevice.setState(GBDevice.State.CONNECTING);
        gbDevice.sendDeviceUpdateIntent(context);
        // All later events arrive through callback; a null return means the stack refused to
        // create the client, and connect reports that as false.
        gatt = device.connectGatt(context, useAutoConnect(), callback, BluetoothDevice.TRANSPORT_LE);
        return gatt != null;
    }

    @Override
    public void dispose() {
        // Clearing under the lock also drops steps added by other threads. A step already sent may
        // still be confirmed later, but that only resets pending, and runNext stops because gatt
        // is null.
        synchronized (queue) {
            queue.clear();
            pending = null;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // With gatt null, runNext starts no further steps until a new connect.
            gatt = null;
        }
        connected = false;
    }

    void queue(TransactionBuilder transaction) {
        logger.debug("Queuing transaction {} with {} steps", transaction.getName(), transaction.getActions().size());
        synchronized (queue) {
            // Steps are appended in the builder's order, so a transaction queued while another is
            // still running starts after all earlier steps.
            queue.addAll(transaction.getActions());
        }
        // Posting makes runNext run on the main thread even when queue is called from another
        // thread.
        handler.post(this::runNext);
    }

    /** Runs the waiting steps until one waits for the device's answer. */
    private void runNext() {
        while (true) {
            BtLEAction action;
            synchronized (queue) {
                // Stops while a step awaits its answer, before a connection exists, or once the
                // queue is empty.
                if (pending != null || gatt == null || queue.isEmpty()) {
                    return;
                }
                action = queue.poll();
                pending = action;
            }
            // Runs outside the lock so the GATT call does not hold up threads adding to the queue.
            boolean started = action.run(gatt);
            synchronized (queue) {
                if (!started) {
                    logger.warn("Step {} could not be started", action.getClass().getSimpleName());
                }
                // A step that failed to start or needs no answer is finished at once, and the loop
                // takes the next one. Pending is cleared only if it still is this step, in case a
                // disconnect reset it meanwhile. A started write that expects a result returns
                // here and waits for onResult.
                if (!started || !action.expectsResult()) {
                    pending = pending == action ? null : pending;
                } else {
                    return;
                }
            }
        }
    }

    private void onResult() {
        // Posted so that clearing pending and starting the next step happen on the main thread, in
        // order with the other reposted callbacks.
        handler.post(() -> {
            synchronized (queue) {
                pending = null;
            }
            runNext();
        });
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    gbDevice.setState(GBDevice.State.CONNECTED);
                    gbDevice.sendDeviceUpdateIntent(context);
                    // Discovery starts only after CONNECTED is broadcast; its callback then builds
                    // the index and queues initialization.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connected = false;
                    // Waiting steps belong to the lost link, so they are dropped rather than sent
                    // on a later connection.
                    synchronized (queue) {
                        queue.clear();
                        pending = null;
                    }
                    gbDevice.setState(GBDevice.State.NOT_CONNECTED);
                    gbDevice.sendDeviceUpdateIntent(context);
                    onConnectionLost();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                // Cleared first so a repeated discovery leaves nothing from an earlier one;
                // services not added through addSupportedService stay invisible to
                // getCharacteristic.
                characteristics.clear();
                for (BluetoothGattService service : gatt.getServices()) {
                    if (supportedServices.contains(service.getUuid())) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            characteristics.put(characteristic.getUuid(), characteristic);
                        }
                    }
                }
                gbDevice.setState(GBDevice.State.INITIALIZING);
                gbDevice.sendDeviceUpdateIntent(context);
                // Queued only after the index is built, so the subclass's steps can look up
                // characteristics through getCharacteristic.
                initializeDevice(createTransactionBuilder("Initializing device")).queue();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any status, success or error, ends the pending step, and the next one starts
            // regardless.
            onResult();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onResult();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mMTU = mtu;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Passes on the value that came with the notification, and runs the subclass's handler
            // on the main thread.
            handler.post(() -> AbstractBTLEDeviceSupport.this.onCharacteristicChanged(gatt, characteristic, value));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Older platforms call this two-argument form; it reads the value from the
            // characteristic and takes the same path.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };
}
