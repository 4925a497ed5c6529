/*
 * Keeps the in-memory list of added devices in step with the device table and with device-changed
 * broadcasts. The constructor turns stored rows into GBDevice objects and then starts listening.
 * The receiver adds a newly initialized device, or copies state into the object already listed for
 * that address. add and remove write the database first, then update the list under its lock, then
 * announce ACTION_DEVICES_CHANGED. Every access to the list holds its monitor, and list readers
 * get copies.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.LockHandler;
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper;
import nodomain.freeyourgadget.gadgetbridge.entities.Device;
import nodomain.freeyourgadget.gadgetbridge.entities.DeviceDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType;

/**
 * The devices the user added, loaded from the database when the app starts. A device that
 * reaches the initialized state is stored (added, or its names updated); a removed one is
 * deleted. The same GBDevice objects are handed to the device supports, so their state is live.
 */
public class DeviceManager {
    /**
     * Sent after every add or remove, whether or not the list actually changed.
     */
    public static final String ACTION_DEVICES_CHANGED = "nodomain.freeyourgadget.gadgetbridge.devices.devicemanager.action.devices_changed";

    private final Context context;
    /**
     * Guarded by its own monitor; add locks it again through getDeviceByAddress, which Java's
     * reentrant monitors allow.
     */
    private final List<GBDevice> devices = new ArrayList<>();

    private final BroadcastReceiver deviceChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GBDevice device = intent.getParcelableExtra(GBDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            // Matched by address without regard to case, so a broadcast carrying a different copy
            // of a device still finds the listed instance.
            GBDevice known = getDeviceByAddress(device.getAddress());
            // An unknown device is stored only once it is initialized; broadcasts from its earlier
            // connection states are ignored.
            if (known == null && device.isInitialized()) {
                add(device);
            } else if (known != null && known != device) {
                known.setState(device.getState());
                known.setBusyTask(device.getBusyTask());
                known.setBatteryLevel(device.getBatteryLevel());
                known.setFirmwareVersion(device.getFirmwareVersion());
                // Names are written back only from an initialized device, and only when the name
                // or alias differs; Objects.equals treats two nulls as equal.
                if (device.isInitialized() && (!Objects.equals(known.getName(), device.getName())
                        || !Objects.equals(known.getAlias(), device.getAlias()))) {
                    known.setName(device.getName());
                    known.setAlias(device.getAlias());
                    // add stores the new names and broadcasts the change; the list keeps a single
                    // entry because that address is already present.
                    add(known);
                }
            }
        }
    };

    public DeviceManager(Context context) {
        this.context = context;
        // Loading before registering means the first broadcast already sees the stored devices.
        loadDevices();
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceChanged, new IntentFilter(GBDevice.ACTION_DEVICE_CHANGED));
    }

    private void loadDevices() {
        // try-with-resources releases the read lock even if the query throws.
        try (LockHandler handler = GBApplication.acquireDbReadOnly()) {
            // Ascending row id fixes the order in which devices appear.
            List<Device> stored = handler.getDaoSession().getDeviceDao().queryBuilder().orderAsc(DeviceDao.Properties.Id).list();
            synchronized (devices) {
                // Clearing first makes a reload replace the list rather than append duplicates.
                devices.clear();
                for (Device device : stored) {
                    GBDevice gbDevice = new GBDevice(device.identifier, device.name, device.alias, DeviceType.fromName(device.typeName));
                    gbDevice.setModel(device.model);
                    devices.add(gbDevice);
                }
            }
        }
    }

    public List<GBDevice> getDevices() {
        synchronized (devices) {
            // A snapshot copied under the lock: callers can iterate while devices change, and the
            // elements are still the live objects.
            return Collections.unmodifiableList(new ArrayList<>(devices));
        }
    }

    public List<GBDevice> getDeviceList() {
        return getDevices();
    }

    public List<GBDevice> getSelectedDevices() {
        // Keeps only connected devices from a snapshot; the returned list is new and can be
        // changed.
        List<GBDevice> connected = new ArrayList<>();
        for (GBDevice device : getDevices()) {
            if (device.isConnected()) {
                connected.add(device);
            }
        }
        return connected;
    }

    public GBDevice getDeviceByAddress(String address) {
        if (address == null) {
            return null;
        }
        synchronized (devices) {
            for (GBDevice device : devices) {
                // equalsIgnoreCase makes letter case in addresses irrelevant.
                if (device.getAddress().equalsIgnoreCase(address)) {
                    return device;
                }
            }
        }
        return null;
    }

    /** Stores the device, or updates its stored names and type, and lists it. */
    public void add(GBDevice device) {
        try (LockHandler handler = GBApplication.acquireDB()) {
            // The database write comes first, so listeners notified below can find the row.
            DBHelper.getDevice(device, handler.getDaoSession());
        }
        synchronized (devices) {
            // If another object with the same address is listed, it keeps its place, and the
            // argument is only written to the database.
            if (getDeviceByAddress(device.getAddress()) == null) {
                devices.add(device);
            }
        }
        notifyChanged();
    }

    /** Forgets the device and deletes its stored row. */
    public void remove(GBDevice device) {
        try (LockHandler handler = GBApplication.acquireDB()) {
            Device stored = DBHelper.findDevice(device, handler.getDaoSession());
            if (stored != null) {
                handler.getDaoSession().getDeviceDao().delete(stored);
            }
        }
        synchronized (devices) {
            // List.remove matches by equals; for a device that is not listed, the list stays
            // unchanged but the broadcast still goes out.
            devices.remove(device);
        }
        notifyChanged();
    }

    private void notifyChanged() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DEVICES_CHANGED));
    }
}
