/*
 * Describes the Xiaomi S800 and S200 body scales to the app. It reports that they are scales with
 * weight and chart support and no reported batteries, and it names the S800 support class, generic
 * weight provider, icon and name. Scan matching reads the MiBeacon product id with the S400
 * protocol helpers but checks it against the S800 protocol's id set, then falls back to the
 * superclass check. Auth keys are validated with the same S400 bindkey normalizer and entered on
 * the S800 authkey settings screen.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.miscale;

import java.util.Set;
import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.devices.TimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceCandidate;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.gadgetbridge.service.devices.miscale.XiaomiScaleS400Protocol;
import nodomain.freeyourgadget.gadgetbridge.service.devices.miscale.XiaomiScaleS800Protocol;
import nodomain.freeyourgadget.gadgetbridge.service.devices.miscale.XiaomiScaleS800Support;
import nodomain.freeyourgadget.vitabridge.R;

public final class XiaomiScaleS800Coordinator
        extends AbstractBLEDeviceCoordinator {
    public static final Pattern NAME_PATTERN;
    static {
        // Flag 2 is Pattern.CASE_INSENSITIVE, so "mijia scale s800" also matches. The alternatives
        // include S200 names, the model code MJTZC02YM, and both the dotted ms116 id and a bare
        // MS116.
        final Pattern compile = Pattern.compile("(?:MIJIA SCALE S800|Xiaomi.*S800|SCALE S200|MJTZC02YM|xiaomi\\.scales\\.ms116|MS116)", 2);
        NAME_PATTERN = compile;
    }

    @Override
    public DeviceCoordinator.DeviceKind getDeviceKind(final GBDevice device) {
        return DeviceCoordinator.DeviceKind.SCALE;
    }

    @Override
    public boolean supportsWeightMeasurement(final GBDevice device) {
        return true;
    }

    @Override
    public int getBatteryCount(final GBDevice device) {
        return 0;
    }

    @Override
    public Pattern getSupportedDeviceName() {
        return XiaomiScaleS800Coordinator.NAME_PATTERN;
    }

    @Override
    public boolean supports(final GBDeviceCandidate candidate) {
        // Match by the product id advertised in the MiBeacon service data, else fall back to the name
        final Set s200_PIDS = XiaomiScaleS800Protocol.S200_PIDS;
        final byte[] extractMiBeaconServiceData = XiaomiScaleS400Protocol.extractMiBeaconServiceData(candidate.scanRecord);
        // Missing service data is checked first, so extractProductId is only ever called with a
        // non-null array; otherwise the id is simply null.
        final Integer extractProductId = extractMiBeaconServiceData != null
                ? XiaomiScaleS400Protocol.extractProductId(extractMiBeaconServiceData) : null;
        // Only ids in XiaomiScaleS800Protocol.ALL_PRODUCT_IDS claim the device directly.
        // Everything else, including a null id, goes to AbstractBLEDeviceCoordinator.supports.
        return (extractProductId != null && XiaomiScaleS800Protocol.ALL_PRODUCT_IDS.contains(extractProductId))
                || super.supports(candidate);
    }

    @Override
    public String getManufacturer() {
        return "Xiaomi";
    }

    @Override
    public DeviceSupport createDeviceSupport(final GBDevice device) {
        // Each call returns a new support instance; the device argument is not passed to it.
        return new XiaomiScaleS800Support();
    }

    @Override
    public TimeSampleProvider getWeightSampleProvider(final GBDevice device, final DaoSession session) {
        // Weight samples go through the same generic provider as the S400, bound to this device
        // and database session.
        return new GenericWeightSampleProvider(device, session);
    }

    @Override
    public boolean supportsCharts(final GBDevice device) {
        return true;
    }

    @Override
    public int getDefaultIconResource() {
        return R.drawable.ic_device_miscale;
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.devicetype_xiaomi_scale_s800;
    }

    @Override
    public int getBondingStyle() {
        return 0;
    }

    @Override
    public boolean isExperimental() {
        return true;
    }

    @Override
    public boolean requiresAuthKey() {
        return true;
    }

    @Override
    public boolean validateAuthKey(final String authKey) {
        // This shares the S400 bindkey rule: a key is accepted exactly when normalizeBindkey
        // returns a non-null result.
        return XiaomiScaleS400Protocol.normalizeBindkey(authKey) != null;
    }

    @Override
    public int[] getSupportedDeviceSpecificAuthenticationSettings() {
        // This one settings screen supplies the auth key that requiresAuthKey demands.
        return new int[] { R.xml.devicesettings_xiaomi_scale_s800_authkey };
    }
}
