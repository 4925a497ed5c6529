/*
 * Helpers for starting a system Bluetooth bond with a remote device: check the connect permission,
 * turn an address into a BluetoothDevice, then request bonding. The request tries the LE transport
 * through reflection first and falls back to the public createBond(). resolveRemoteDevice and
 * invokeCreateBondLe turn failures into null or false instead of throwing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VitaBridgeBluetoothBondHelper {

    public static final Logger LOG = LoggerFactory.getLogger(VitaBridgeBluetoothBondHelper.class);

    /**
     * Outcome of an attempt to trigger a system Bluetooth bond.
     */
    public enum BondTriggerResult {
        ALREADY_BONDED,
        STARTED,
        MISSING_PERMISSION,
        NOT_APPLICABLE,
        FAILED
    }

    public static boolean hasConnectPermission(Context context) {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 on; older releases grant
        // Bluetooth access at install time, so this always returns true there.
        if (Build.VERSION.SDK_INT < 31) return true;
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static BluetoothDevice resolveRemoteDevice(Context context, String address) {
        Object systemService = context.getSystemService("bluetooth");
        // The instanceof test also covers a null service, so a device without Bluetooth support
        // returns null here.
        BluetoothManager manager = systemService instanceof BluetoothManager
                ? (BluetoothManager) systemService
                : null;
        if (manager == null) return null;
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null) return null;
        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which the
            // catch turns into null.
            return adapter.getRemoteDevice(address);
        } catch (Throwable e) {
            // Invalid address or adapter failure
            return null;
        }
    }

    public static boolean invokeCreateBondLe(BluetoothDevice remoteDevice, String targetAddress, String deviceName) {
        try {
            // Hidden createBond(int transport); 2 = LE transport
            Method method = BluetoothDevice.class.getMethod("createBond", Integer.TYPE);
            // Any failure to look up or invoke the method, including its absence, goes to the
            // catch and on to the plain createBond() below.
            Object result = method.invoke(remoteDevice, 2);
            Boolean resultBoolean = result instanceof Boolean ? (Boolean) result : null;
            // A false or non-Boolean result counts as not started and also falls through, so one
            // call can make two bond requests.
            boolean started = resultBoolean != null ? resultBoolean.booleanValue() : false;
            LOG.info("Initiated LE system Bluetooth bond for {} ({}): started={}", targetAddress, deviceName, Boolean.valueOf(started));
            if (started) {
                return true;
            }
        } catch (Exception ignored) {
            LOG.debug("createBond(TRANSPORT_LE) unavailable for {}, falling back to createBond(): {}", deviceName, ignored.getMessage());
        }
        try {
            boolean started = remoteDevice.createBond();
            LOG.info("Initiated default system Bluetooth bond for {} ({}): started={}", targetAddress, deviceName, Boolean.valueOf(started));
            return started;
        } catch (SecurityException e) {
            LOG.warn("SecurityException initiating system bond for {}", deviceName, e);
        } catch (Exception e) {
            LOG.warn("Unable to initiate system bond for {}", deviceName, e);
        }
        return false;
    }
}
