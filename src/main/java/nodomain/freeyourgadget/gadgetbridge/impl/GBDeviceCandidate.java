/*
 * Holds one scan result in four final fields that the constructor sets as given, with no checks.
 * It can travel in a Parcel: the parcel constructor reads the fields in the same order that
 * writeToParcel writes them, so the two must change together.
 */
package nodomain.freeyourgadget.gadgetbridge.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A device found while scanning, before it is added: its address, advertised name and the raw
 * advertisement that coordinators match it by.
 */
public class GBDeviceCandidate implements Parcelable {
    public final BluetoothDevice device;
    public final String macAddress;
    public final String name;
    /**
     * A null scan record goes through the parcel round trip as null, since writeByteArray and
     * createByteArray both carry null.
     */
    public final byte[] scanRecord;

    public GBDeviceCandidate(BluetoothDevice device, String macAddress, String name, byte[] scanRecord) {
        this.device = device;
        this.macAddress = macAddress;
        this.name = name;
        this.scanRecord = scanRecord;
    }

    protected GBDeviceCandidate(Parcel in) {
        // Rebuilds the BluetoothDevice that writeToParcel wrote with writeParcelable, using
        // BluetoothDevice's class loader.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        macAddress = in.readString();
        name = in.readString();
        scanRecord = in.createByteArray();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(macAddress);
        dest.writeString(name);
        dest.writeByteArray(scanRecord);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GBDeviceCandidate> CREATOR = new Creator<GBDeviceCandidate>() {
        @Override
        public GBDeviceCandidate createFromParcel(Parcel in) {
            return new GBDeviceCandidate(in);
        }

        @Override
        public GBDeviceCandidate[] newArray(int size) {
            return new GBDeviceCandidate[size];
        }
    };
}
