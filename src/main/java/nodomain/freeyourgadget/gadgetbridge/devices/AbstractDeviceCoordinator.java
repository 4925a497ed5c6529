/*
 * Gives every coordinator defaults. It has no name pattern, so supports accepts no candidate. All
 * feature flags are false, and most providers are null. A subclass turns on a feature by
 * overriding the matching method. Some defaults build on others: the settings screens come from
 * the auth-setting array, the sleep session provider wraps the activity sample provider, and the
 * hydration provider depends on supportsHydration. Each device's cache folder is named after its
 * address and created on demand.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettings;
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettingsCustomizer;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceCandidate;
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample;
import nodomain.freeyourgadget.gadgetbridge.model.BloodPressureSample;
import nodomain.freeyourgadget.gadgetbridge.model.BodyEnergySample;
import nodomain.freeyourgadget.gadgetbridge.model.HeartRateSample;
import nodomain.freeyourgadget.gadgetbridge.model.HrvSummarySample;
import nodomain.freeyourgadget.gadgetbridge.model.HrvValueSample;
import nodomain.freeyourgadget.gadgetbridge.model.RespiratoryRateSample;
import nodomain.freeyourgadget.gadgetbridge.model.SleepScoreSample;
import nodomain.freeyourgadget.gadgetbridge.model.Spo2Sample;
import nodomain.freeyourgadget.gadgetbridge.model.StressSample;
import nodomain.freeyourgadget.gadgetbridge.model.TemperatureSample;
import nodomain.freeyourgadget.gadgetbridge.model.Vo2MaxSample;
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample;
import nodomain.freeyourgadget.gadgetbridge.util.permissions.DevicePermission;
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission;

/**
 * The defaults of a coordinator: a device is matched by its advertised name, measures nothing
 * and has no providers until its coordinator says otherwise. Sleep sessions come from the
 * activity samples of a device that has them.
 */
public abstract class AbstractDeviceCoordinator implements DeviceCoordinator {
    /**
     * Four ascending boundaries. getStressRanges returns this same array instance to every caller,
     * so no caller may change its elements.
     */
    private static final int[] DEFAULT_STRESS_RANGES = {0, 40, 60, 80};

    @Override
    public boolean supports(GBDeviceCandidate candidate) {
        // A null pattern is the default and makes every candidate unsupported. So does a candidate
        // without a name.
        Pattern pattern = getSupportedDeviceName();
        // matches() needs the whole name to fit the pattern. For example, "Band.*" accepts "Band
        // 5" but not "My Band 5".
        return pattern != null && candidate.name != null && pattern.matcher(candidate.name).matches();
    }

    @Override
    public Pattern getSupportedDeviceName() {
        return null;
    }

    @Override
    public DeviceKind getDeviceKind(GBDevice device) {
        return DeviceKind.UNKNOWN;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.BLE;
    }

    @Override
    public int getBondingStyle() {
        // By default the device is not bonded.
        return BONDING_STYLE_NONE;
    }

    @Override
    public boolean isExperimental() {
        return false;
    }

    @Override
    public boolean requiresAuthKey() {
        return false;
    }

    @Override
    public boolean validateAuthKey(String authKey) {
        // Only presence is checked: "abc" passes, while "" and null fail. No length or format is
        // enforced.
        return authKey != null && !authKey.isEmpty();
    }

    @Override
    public int[] getSupportedDeviceSpecificAuthenticationSettings() {
        // The default is an empty array, so getDeviceSpecificSettings adds no screens unless a
        // subclass overrides this method.
        return new int[0];
    }

    @Override
    public int getBatteryCount(GBDevice device) {
        return 1;
    }

    @Override
    public DeviceSpecificSettings getDeviceSpecificSettings(GBDevice device) {
        // A new settings object is built on each call, with one root screen per id from
        // getSupportedDeviceSpecificAuthenticationSettings, in array order. A subclass that only
        // overrides that array still gets its screens here.
        DeviceSpecificSettings settings = new DeviceSpecificSettings();
        for (int screen : getSupportedDeviceSpecificAuthenticationSettings()) {
            settings.addRootScreen(screen);
        }
        return settings;
    }

    @Override
    public DeviceSpecificSettingsCustomizer getDeviceSpecificSettingsCustomizer(GBDevice device) {
        return null;
    }

    /** The folder for files the app keeps about one device. */
    public File getDeviceCacheDir(GBDevice device) {
        // Colons are stripped and the address is lowercased with Locale.ROOT, so the device locale
        // cannot change the letters. For example, "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". The
        // folder sits in the app cache directory, which Android may clear when storage runs low.
        File dir = new File(GBApplication.getContext().getCacheDir(), device.getAddress().replace(":", "").toLowerCase(Locale.ROOT));
        // Creates any missing parent folders. The boolean result is ignored, so the File is
        // returned whether or not creation succeeded or the folder already existed.
        dir.mkdirs();
        return dir;
    }

    /** The extra buttons on the device's card; none unless the device has some. */
    public List<DeviceCardAction> getCardActions(GBDevice device) {
        // A fresh mutable list on each call, so an override can call super and add to it.
        return new ArrayList<>();
    }

    /** The permissions the device needs; Bluetooth for every device. */
    public List<DevicePermission> getPermissions(GBDevice device) {
        // Built anew on each call, so a subclass can call super and append its own permissions.
        List<DevicePermission> permissions = new ArrayList<>();
        // Bluetooth goes in the RECOMMENDED section, with the rationale that the permission itself
        // carries.
        permissions.add(new DevicePermission(GBPermission.BLUETOOTH, DevicePermission.Section.RECOMMENDED, GBPermission.BLUETOOTH.rationale));
        return permissions;
    }

    @Override
    public boolean supportsCharts(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsDataFetching(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsFindDevice(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsWeather(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsFlashing(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsAppsManagement(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsWatchfaceManagement(GBDevice device) {
        return false;
    }

    @Override
    public Class<? extends Activity> getAppsManagementActivity(GBDevice device) {
        return null;
    }

    @Override
    public Class<? extends Activity> getWatchfaceDesignerActivity(GBDevice device) {
        return null;
    }

    @Override
    public boolean supportsStepCounter(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsActiveCalories(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsHeartRateMeasurement(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsHeartRateRestingMeasurement(GBDevice device) {
        return false;
    }

    @Override
    public RealtimeHeartRateMode getRealtimeHeartRateMode(GBDevice device) {
        // UNSUPPORTED is the default for every device without real-time heart rate.
        return RealtimeHeartRateMode.UNSUPPORTED;
    }

    @Override
    public int getMaxHeartRateMeasurementsGapMinutes(GBDevice device) {
        // The default gap, in minutes, between heart rate measurements.
        return 10;
    }

    @Override
    public boolean supportsSleepMeasurement(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsSleepScore(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsStressMeasurement(GBDevice device) {
        return false;
    }

    @Override
    public int[] getStressRanges() {
        // Returns the shared DEFAULT_STRESS_RANGES array, not a copy.
        return DEFAULT_STRESS_RANGES;
    }

    @Override
    public boolean supportsSpo2(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsHrvMeasurement(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsRespiratoryRate(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsDayRespiratoryRate(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsBodyEnergy(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsHydration(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsWeightMeasurement(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsStandardImpedanceCalibration(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsTrainingLoad(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsTrainingLoadChronic(GBDevice device) {
        return false;
    }

    @Override
    public boolean supportsTrainingReadiness(GBDevice device) {
        return false;
    }

    @Override
    public SampleProvider<? extends ActivitySample> getSampleProvider(GBDevice device, DaoSession session) {
        // Null here, which also makes getSleepSessionProvider return null.
        return null;
    }

    @Override
    public SleepSessionProvider getSleepSessionProvider(GBDevice device, DaoSession session) {
        // Sleep sessions are derived from the activity samples. A coordinator gets a sleep session
        // provider just by overriding getSampleProvider.
        SampleProvider<? extends ActivitySample> samples = getSampleProvider(device, session);
        // A new SleepSessionProvider is made on each call. It is null whenever there is no sample
        // provider.
        return samples == null ? null : new SleepSessionProvider(samples);
    }

    @Override
    public TimeSampleProvider<? extends WeightSample> getWeightSampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends StressSample> getStressSampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends Spo2Sample> getSpo2SampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends TemperatureSample> getTemperatureSampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends RespiratoryRateSample> getRespiratoryRateSampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends BloodPressureSample> getBloodPressureSampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends Vo2MaxSample> getVo2MaxSampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends HeartRateSample> getHeartRateRestingSampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends BodyEnergySample> getBodyEnergySampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends HrvSummarySample> getHrvSummarySampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends HrvValueSample> getHrvValueSampleProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public TimeSampleProvider<? extends SleepScoreSample> getSleepScoreProvider(GBDevice device, DaoSession session) {
        return null;
    }

    @Override
    public HydrationSampleProvider getHydrationSampleProvider(GBDevice device, DaoSession session) {
        // Both flags default to false, so this is null unless a subclass overrides
        // supportsHydration. A new provider is built on each call.
        return supportsHydration(device) ? new HydrationSampleProvider(device, session) : null;
    }
}
