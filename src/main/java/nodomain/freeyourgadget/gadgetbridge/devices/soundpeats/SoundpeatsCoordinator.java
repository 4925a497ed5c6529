/*
 * Describes SoundPEATS earbuds to the device layer: the names they advertise, their label and
 * icon, that they are earbuds, and how a support object bound to the SoundPEATS service is built
 * for a connection.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.soundpeats;

import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.gadgetbridge.service.devices.soundpeats.SoundpeatsSupport;
import nodomain.freeyourgadget.vitabridge.R;

/** SoundPEATS earbuds, whose custom equalizer the app edits (SoundpeatsEqEditorActivity). */
public class SoundpeatsCoordinator extends AbstractBLEDeviceCoordinator {
    /**
     * Any name that starts with SOUNDPEATS in any case matches, such as "Soundpeats Air4".
     */
    private static final Pattern NAME = Pattern.compile("^SOUNDPEATS.*$", Pattern.CASE_INSENSITIVE);

    @Override
    public Pattern getSupportedDeviceName() {
        return NAME;
    }

    @Override
    public String getManufacturer() {
        return "SoundPEATS";
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.devicetype_soundpeats_earbuds;
    }

    @Override
    public int getDefaultIconResource() {
        return R.drawable.ic_devices_wearables;
    }

    @Override
    public DeviceKind getDeviceKind(GBDevice device) {
        return DeviceKind.EARBUDS;
    }

    @Override
    public DeviceSupport createDeviceSupport(GBDevice device) {
        // A new support object is made on each call and registered for its service UUID before it
        // is returned.
        SoundpeatsSupport support = new SoundpeatsSupport();
        support.addSupportedService(SoundpeatsSupport.UUID_SERVICE);
        return support;
    }
}
