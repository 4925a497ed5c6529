/*
 * Keeps one added device's identity and connection state. Changes go through setState, which
 * clears the busy task below CONNECTED and records connection and driver steps for diagnostics.
 * Each change is announced only when a caller sends sendDeviceUpdateIntent. The parcel constructor
 * and writeToParcel must keep the same field order. Equality and hashing rest on the address
 * alone.
 */
package nodomain.freeyourgadget.gadgetbridge.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnostics;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnostics.Outcome;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnostics.Stage;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * A device the user added: its address, names, type and the live connection state that the
 * device support reports. It travels in intents as a Parcelable; every change is announced with
 * {@link #sendDeviceUpdateIntent(Context)}.
 */
public class GBDevice implements Parcelable {
    /**
     * The broadcast action of sendDeviceUpdateIntent; receivers find the device under
     * EXTRA_DEVICE.
     */
    public static final String ACTION_DEVICE_CHANGED = "nodomain.freeyourgadget.gadgetbridge.gbdevice.action.device_changed";
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * -1 stands for no reported level; mBatteryLevel starts with it.
     */
    public static final int BATTERY_UNKNOWN = -1;

    /** The connection states in the order a connection passes through them. */
    public enum State {
        /**
         * Ordinals are written to parcels and compared by equalsOrHigherThan, so the order of
         * these constants fixes both the parcel format and which states count as connected.
         */
        NOT_CONNECTED(R.string.not_connected),
        WAITING_FOR_RECONNECT(R.string.waiting_for_reconnect),
        WAITING_FOR_SCAN(R.string.waiting_for_scan),
        SCANNED(R.string.device_state_scanned),
        CONNECTING(R.string.connecting),
        CONNECTED(R.string.connected),
        INITIALIZING(R.string.initializing),
        AUTHENTICATION_REQUIRED(R.string.authentication_required),
        AUTHENTICATING(R.string.authenticating),
        INITIALIZED(R.string.initialized);

        private final int stringId;

        State(int stringId) {
            this.stringId = stringId;
        }

        public int getStringId() {
            return stringId;
        }

        /**
         * Compares ordinals. For example, AUTHENTICATING (8) is higher than CONNECTED (5), so a
         * device that is still authenticating already counts as connected.
         */
        public boolean equalsOrHigherThan(State other) {
            return compareTo(other) >= 0;
        }
    }

    /**
     * The only field equals and hashCode use, so it must be non-null; both call methods on it.
     */
    public final String mAddress;
    public String mName;
    public String mAlias;
    public final DeviceType mDeviceType;
    public String mModel;
    public String mFirmwareVersion;
    public int mBatteryLevel = BATTERY_UNKNOWN;
    /**
     * The fields are public, so writing mState directly skips setState's busy-task reset and its
     * diagnostics.
     */
    public State mState = State.NOT_CONNECTED;
    /**
     * Null means idle; isBusy tests only this field.
     */
    public String mBusyTask;

    public GBDevice(String address, String name, String alias, DeviceType deviceType) {
        mAddress = address;
        mName = name;
        mAlias = alias;
        mDeviceType = deviceType;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the type arrives as its
     * enum name and the state as its ordinal.
     */
    protected GBDevice(Parcel in) {
        mAddress = in.readString();
        mName = in.readString();
        mAlias = in.readString();
        mDeviceType = DeviceType.fromName(in.readString());
        mModel = in.readString();
        mFirmwareVersion = in.readString();
        mBatteryLevel = in.readInt();
        // An ordinal outside State's range throws ArrayIndexOutOfBoundsException here.
        mState = State.values()[in.readInt()];
        mBusyTask = in.readString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mAddress);
        dest.writeString(mName);
        dest.writeString(mAlias);
        // A null mDeviceType throws NullPointerException when name() is called here.
        dest.writeString(mDeviceType.name());
        dest.writeString(mModel);
        dest.writeString(mFirmwareVersion);
        dest.writeInt(mBatteryLevel);
        dest.writeInt(mState.ordinal());
        dest.writeString(mBusyTask);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GBDevice> CREATOR = new Creator<GBDevice>() {
        @Override
        public GBDevice createFromParcel(Parcel in) {
            return new GBDevice(in);
        }

        @Override
        public GBDevice[] newArray(int size) {
            return new GBDevice[size];
        }
    };

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    /** The user's alias when one is set, else the device's own name. */
    public String getAliasOrName() {
        // An empty alias counts as unset; with no alias and a null name the result is null.
        return mAlias != null && !mAlias.isEmpty() ? mAlias : mName;
    }

    public DeviceType getType() {
        return mDeviceType;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public DeviceCoordinator getDeviceCoordinator() {
        return mDeviceType.getDeviceCoordinator();
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        State previous = mState;
        mState = state;
        // Any state below CONNECTED, from NOT_CONNECTED to CONNECTING, clears the busy task, even
        // when the state has not changed, so a task from a dropped connection no longer makes
        // isBusy true.
        if (state.compareTo(State.CONNECTED) < 0) {
            mBusyTask = null;
        }
        // Every device passes through here, so a problem report records its connection and driver steps here
        if (state == previous) {
            // A repeated state records nothing, so each transition is recorded once.
            return;
        }
        if (state == State.CONNECTING) {
            VitaBridgeDiagnostics.INSTANCE.record(Stage.CONNECTION, Outcome.STARTED, mAddress);
        } else if (state == State.INITIALIZING) {
            VitaBridgeDiagnostics.INSTANCE.record(Stage.DRIVER, Outcome.STARTED, mAddress);
        } else if (state == State.NOT_CONNECTED) {
            // A drop to NOT_CONNECTED straight from CONNECTING is recorded as a failed connection;
            // from any other state, for example INITIALIZED after the link is lost, it is only
            // observed.
            VitaBridgeDiagnostics.INSTANCE.record(Stage.CONNECTION, previous == State.CONNECTING ? Outcome.FAILED : Outcome.OBSERVED, mAddress);
        }
        // Success is recorded on entering the connected range, for example CONNECTING → CONNECTED
        // or WAITING_FOR_SCAN → INITIALIZED, but not for INITIALIZING → INITIALIZED, which stays
        // inside it.
        if (isConnected() && !previous.equalsOrHigherThan(State.CONNECTED)) {
            VitaBridgeDiagnostics.INSTANCE.record(Stage.CONNECTION, Outcome.SUCCESS, mAddress);
        }
    }

    public String getStateString(Context context) {
        return context.getString(mState.getStringId());
    }

    public boolean isConnecting() {
        return mState == State.CONNECTING;
    }

    public boolean isConnected() {
        return mState.equalsOrHigherThan(State.CONNECTED);
    }

    public boolean isInitializing() {
        return mState == State.INITIALIZING;
    }

    public boolean isInitialized() {
        return mState == State.INITIALIZED;
    }

    public String getBusyTask() {
        return mBusyTask;
    }

    public boolean isBusy() {
        return mBusyTask != null;
    }

    public void setBusyTask(String task) {
        mBusyTask = task;
    }

    public void unsetBusyTask() {
        mBusyTask = null;
    }

    /**
     * Broadcasts only inside the app's process through LocalBroadcastManager. No setter calls
     * this, so callers send it themselves after changing fields.
     */
    public void sendDeviceUpdateIntent(Context context) {
        Intent intent = new Intent(ACTION_DEVICE_CHANGED);
        intent.putExtra(EXTRA_DEVICE, this);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public boolean equals(Object other) {
        // Two instances with the same address are equal even when their state or name differ, so
        // they count as one device in sets and maps.
        return other instanceof GBDevice && mAddress.equals(((GBDevice) other).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "Device " + getAliasOrName() + ", " + mAddress + ", " + mState;
    }
}
