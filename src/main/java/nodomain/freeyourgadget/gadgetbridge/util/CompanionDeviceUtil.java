/*
 * Fetches the CompanionDeviceManager from a context and uses it for two things: checking whether
 * an address is among the app's associations, and asking for presence events for it. Both go
 * through getCompanionDeviceManager. When it yields null, the check reports false and the request
 * does nothing. LOG only records a presence request the system refused.
 */
package nodomain.freeyourgadget.gadgetbridge.util;

import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The system's companion-device associations: an associated device keeps the app allowed to run
 * in the background while the device is near.
 */
public class CompanionDeviceUtil {
    private static final Logger LOG = LoggerFactory.getLogger(CompanionDeviceUtil.class);

    public static CompanionDeviceManager getCompanionDeviceManager(Context context) {
        return (CompanionDeviceManager) context.getSystemService(Context.COMPANION_DEVICE_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public static boolean isCompanionAssociated(Context context, String address) {
        CompanionDeviceManager manager = getCompanionDeviceManager(context);
        if (manager == null || address == null) {
            return false;
        }
        // From Android 13, associations come as AssociationInfo. Entries without a MAC address are
        // skipped. The comparison ignores case because the MAC's text form may not match the case
        // of the stored address.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (AssociationInfo info : manager.getMyAssociations()) {
                if (info.getDeviceMacAddress() != null && address.equalsIgnoreCase(info.getDeviceMacAddress().toString())) {
                    return true;
                }
            }
            return false;
        }
        // Before Android 13, the deprecated getAssociations gives the associated addresses as
        // plain strings.
        for (String associated : manager.getAssociations()) {
            if (address.equalsIgnoreCase(associated)) {
                return true;
            }
        }
        return false;
    }

    /** Asks the system to tell the app when the associated device comes near or goes away. */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static void StartObserving(Context context, String address) {
        CompanionDeviceManager manager = getCompanionDeviceManager(context);
        // startObservingDevicePresence exists from Android 12 (S) on, so on older releases nothing
        // is requested.
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        // A runtime failure from the system is logged and swallowed, so the caller carries on
        // without presence events.
        try {
            manager.startObservingDevicePresence(address);
        } catch (RuntimeException e) {
            LOG.warn("Could not observe the presence of {}", address, e);
        }
    }
}
