/*
 * Maps an Android bond state to its constant's name for log output; any value outside the three
 * known states falls back to UNKNOWN with the raw number.
 */
package nodomain.freeyourgadget.gadgetbridge.service.btle;

import android.bluetooth.BluetoothDevice;

/** Names of Bluetooth constants for the log. */
public class BleNamesResolver {
    public static String getBondStateString(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            default:
                // For example, 99 gives "UNKNOWN (99)".
                return "UNKNOWN (" + bondState + ")";
        }
    }
}
