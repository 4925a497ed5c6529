/*
 * Describes the Xiaomi S400 family of body scales to the app. It reports that they are scales with
 * weight and impedance calibration, no reported batteries and chart support, and it names the
 * support class, sample provider, icon and name to use. Scan candidates are matched first by the
 * product id read from MiBeacon service data, then by the superclass check. The device requires an
 * auth key, entered through the S400 authkey settings screen. A key is accepted only if
 * XiaomiScaleS400Protocol.normalizeBindkey returns a non-null result for it.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.miscale;

import java.util.Set;
import java.util.UUID;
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
import nodomain.freeyourgadget.gadgetbridge.service.devices.miscale.XiaomiScaleS400Support;
import nodomain.freeyourgadget.vitabridge.R;

public final class XiaomiScaleS400Coordinator
        extends AbstractBLEDeviceCoordinator {
    public static final Pattern NAME_PATTERN;
    static {
        // Flag 2 is Pattern.CASE_INSENSITIVE, so "xiaomi scale s400" also matches. The
        // alternatives cover display names, the model codes MJTZC01YM and MJTZC03YM, and the
        // dotted ids ms103, ms104, ms107 and ms110.
        final Pattern compile = Pattern.compile("(?:Xiaomi.*S400|MJTZC0[13]YM|yunmai\\.scales\\.ms10[347]|xiaomi\\.scales\\.ms110)", 2);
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
        return XiaomiScaleS400Coordinator.NAME_PATTERN;
    }

    @Override
    public boolean supports(final GBDeviceCandidate candidate) {
        // Match by the product id advertised in the MiBeacon service data, else fall back to the name
        final UUID uuid = XiaomiScaleS400Protocol.SERVICE_UUID_MIBEACON;
        final byte[] extractMiBeaconServiceData = XiaomiScaleS400Protocol.extractMiBeaconServiceData(candidate.scanRecord);
        final Set all_S400_PRODUCT_IDS = XiaomiScaleS400Protocol.ALL_S400_PRODUCT_IDS;
        final Integer extractProductId = XiaomiScaleS400Protocol.extractProductId(extractMiBeaconServiceData);
        // A product id found in ALL_S400_PRODUCT_IDS claims the device whatever its name. When
        // there is no id, or the id is unknown, the decision falls to
        // AbstractBLEDeviceCoordinator.supports.
        return (extractProductId != null && all_S400_PRODUCT_IDS.contains(extractProductId)) || super.supports(candidate);
    }

    @Override
    public String getManufacturer() {
        return "Xiaomi";
    }

    @Override
    public DeviceSupport createDeviceSupport(final GBDevice device) {
        // Each call returns a new support instance; the device argument is not passed to it.
        return new XiaomiScaleS400Support();
    }

    @Override
    public TimeSampleProvider getWeightSampleProvider(final GBDevice device, final DaoSession session) {
        // Weight samples are stored and read through a generic provider bound to this device and
        // database session.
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
        return R.string.devicetype_xiaomi_scale_s400;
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
    public boolean supportsStandardImpedanceCalibration(final GBDevice device) {
        return true;
    }

    @Override
    public boolean validateAuthKey(final String authKey) {
        // Validation depends entirely on the bindkey normalizer. A null result rejects the key;
        // any non-null result accepts it, whatever the normalized form is.
        return XiaomiScaleS400Protocol.normalizeBindkey(authKey) != null;
    }

    @Override
    public int[] getSupportedDeviceSpecificAuthenticationSettings() {
        // This one settings screen supplies the auth key that requiresAuthKey demands.
        return new int[] { R.xml.devicesettings_xiaomi_scale_s400_authkey };
    }
}
