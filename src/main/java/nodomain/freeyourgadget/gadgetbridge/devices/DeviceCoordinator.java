/*
 * Describes one kind of device to the rest of the app through one interface. It covers scan
 * matching, connection and bonding style, authentication, the feature flags the UI checks, and the
 * providers that read each measurement from the database. Most members are abstract; the defaults
 * cover optional hooks and return null, false or a do-nothing object. Members that take a GBDevice
 * can answer differently for each device, while those without one answer for the whole kind. The
 * training-load defaults tie a provider to its supports flag.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.List;

import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettings;
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettingsCustomizer;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceCandidate;
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample;
import nodomain.freeyourgadget.gadgetbridge.model.ActivityTrackProvider;
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySummaryParser;
import nodomain.freeyourgadget.gadgetbridge.model.MetricSample;
import nodomain.freeyourgadget.gadgetbridge.model.TrainingLoadStatus;
import nodomain.freeyourgadget.gadgetbridge.widgets.DeviceWidgetsProvider;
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
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;

/**
 * What the app knows about one kind of device: how to recognise it in a scan, how to talk to it
 * (its support class), what it measures and where those measurements are stored. A provider of a
 * measurement the device does not take is null.
 */
public interface DeviceCoordinator {
    enum DeviceKind {
        UNKNOWN,
        WATCH,
        SMARTWATCH,
        FITNESS_BAND,
        TRACKER,
        RING,
        CHEST_STRAP,
        SCALE,
        PHONE,
        SPEAKER,
        HEADPHONES,
        EARBUDS,
        HEARING_AID,
        SMART_GLASSES,
        THERMOMETER,
        MEDICAL_DEVICE,
        BLOOD_PRESSURE_METER,
        GLUCOSE_METER,
        PULSE_OXIMETER,
        PV_EQUIPMENT,
        BATTERY_MONITOR,
        SCOOTER,
        CAMERA,
        VACUUM,
        GAMEPAD,
        GYM_EQUIPMENT
    }

    /**
     * getConnectionType takes no device, so every device of a kind shares one of these values.
     */
    enum ConnectionType {
        BLE,
        BT_CLASSIC,
        BOTH,
        WIFI,
        USB
    }

    /** Bonding styles: none, bond, ask the user. */
    int BONDING_STYLE_NONE = 0;
    int BONDING_STYLE_BOND = 1;
    int BONDING_STYLE_ASK = 2;

    /**
     * Decides from a scan candidate alone whether this coordinator handles it, before any GBDevice
     * exists.
     */
    boolean supports(GBDeviceCandidate candidate);

    /**
     * Returned as a compiled Pattern, so one coordinator can match a whole family of names.
     */
    Pattern getSupportedDeviceName();

    String getManufacturer();

    int getDeviceNameResource();

    int getDefaultIconResource();

    /**
     * Takes the device, so one coordinator may report different kinds for different devices.
     */
    DeviceKind getDeviceKind(GBDevice device);

    ConnectionType getConnectionType();

    int getBondingStyle();

    boolean isExperimental();

    boolean requiresAuthKey();

    /**
     * Judges a key string; it pairs with requiresAuthKey, which says whether a key is needed at
     * all.
     */
    boolean validateAuthKey(String authKey);

    int[] getSupportedDeviceSpecificAuthenticationSettings();

    /**
     * Takes the device, so the number of batteries can differ between devices of the same kind.
     */
    int getBatteryCount(GBDevice device);

    /** The device's settings screens; the auth key screens of a device that needs a key among them. */
    DeviceSpecificSettings getDeviceSpecificSettings(GBDevice device);

    DeviceSpecificSettingsCustomizer getDeviceSpecificSettingsCustomizer(GBDevice device);

    DeviceSupport createDeviceSupport(GBDevice device);

    boolean supportsCharts(GBDevice device);

    boolean supportsDataFetching(GBDevice device);

    boolean supportsFindDevice(GBDevice device);

    boolean supportsWeather(GBDevice device);

    boolean supportsFlashing(GBDevice device);

    boolean supportsAppsManagement(GBDevice device);

    boolean supportsWatchfaceManagement(GBDevice device);

    Class<? extends Activity> getAppsManagementActivity(GBDevice device);

    Class<? extends Activity> getWatchfaceDesignerActivity(GBDevice device);

    boolean supportsStepCounter(GBDevice device);

    boolean supportsActiveCalories(GBDevice device);

    boolean supportsHeartRateMeasurement(GBDevice device);

    boolean supportsHeartRateRestingMeasurement(GBDevice device);

    RealtimeHeartRateMode getRealtimeHeartRateMode(GBDevice device);

    int getMaxHeartRateMeasurementsGapMinutes(GBDevice device);

    boolean supportsSleepMeasurement(GBDevice device);

    boolean supportsSleepScore(GBDevice device);

    boolean supportsStressMeasurement(GBDevice device);

    /**
     * Takes no device, so all devices of this kind share one set of stress bands.
     */
    int[] getStressRanges();

    boolean supportsSpo2(GBDevice device);

    boolean supportsHrvMeasurement(GBDevice device);

    boolean supportsRespiratoryRate(GBDevice device);

    boolean supportsDayRespiratoryRate(GBDevice device);

    boolean supportsBodyEnergy(GBDevice device);

    boolean supportsHydration(GBDevice device);

    boolean supportsWeightMeasurement(GBDevice device);

    boolean supportsStandardImpedanceCalibration(GBDevice device);

    boolean supportsTrainingLoad(GBDevice device);

    boolean supportsTrainingLoadChronic(GBDevice device);

    boolean supportsTrainingReadiness(GBDevice device);

    /**
     * Activity samples use SampleProvider rather than TimeSampleProvider, unlike the
     * per-measurement getters below.
     */
    SampleProvider<? extends ActivitySample> getSampleProvider(GBDevice device, DaoSession session);

    /** Reads the route a device stored for an activity; the devices here record none. */
    default ActivityTrackProvider getActivityTrackProvider(Context context, GBDevice device) {
        // The lambda ignores its summary and always yields null, so callers get no track unless a
        // coordinator overrides this.
        return summary -> null;
    }

    SleepSessionProvider getSleepSessionProvider(GBDevice device, DaoSession session);

    /**
     * Each getter takes the session the caller holds, so the provider reads through that caller's
     * database access.
     */
    TimeSampleProvider<? extends WeightSample> getWeightSampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends StressSample> getStressSampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends Spo2Sample> getSpo2SampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends TemperatureSample> getTemperatureSampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends RespiratoryRateSample> getRespiratoryRateSampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends BloodPressureSample> getBloodPressureSampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends Vo2MaxSample> getVo2MaxSampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends HeartRateSample> getHeartRateRestingSampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends BodyEnergySample> getBodyEnergySampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends HrvSummarySample> getHrvSummarySampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends HrvValueSample> getHrvValueSampleProvider(GBDevice device, DaoSession session);

    TimeSampleProvider<? extends SleepScoreSample> getSleepScoreProvider(GBDevice device, DaoSession session);

    /**
     * Hydration has its own provider type instead of a TimeSampleProvider.
     */
    HydrationSampleProvider getHydrationSampleProvider(GBDevice device, DaoSession session);

    /** Whether the device reports the metric into the generic metric table. */
    default boolean supportsMetric(GBDevice device, MetricSample.Metric metric) {
        // False for every metric unless a coordinator overrides it;
        // GenericMetricSampleProvider.supportsMetrics asks this method.
        return false;
    }

    default TimeSampleProvider<? extends MetricSample> getTrainingAcuteLoadSampleProvider(GBDevice device, DaoSession session) {
        // Chooses by supportsTrainingLoad, not by supportsMetric. A coordinator that reports
        // training load as true gets a provider bound to GENERIC_TRAINING_LOAD_ACUTE; one that
        // reports false gets null. A new provider is built on each call.
        return supportsTrainingLoad(device) ? new GenericMetricSampleProvider(device, session, MetricSample.Metric.GENERIC_TRAINING_LOAD_ACUTE) : null;
    }

    default TimeSampleProvider<? extends MetricSample> getTrainingChronicLoadSampleProvider(GBDevice device, DaoSession session) {
        // Same choice for the chronic metric, driven by supportsTrainingLoadChronic, so a device
        // can offer acute load without chronic load.
        return supportsTrainingLoadChronic(device) ? new GenericMetricSampleProvider(device, session, MetricSample.Metric.GENERIC_TRAINING_LOAD_CHRONIC) : null;
    }

    /** The training load status the device itself reported up to the time, or null when it reports none. */
    default TrainingLoadStatus getTrainingLoadStatus(GBDevice device, DaoSession session, long to) {
        // Callers get no status at any time unless a coordinator overrides this.
        return null;
    }

    /** Reads the workout summaries the device stores; they are stored ready here. */
    default ActivitySummaryParser getActivitySummaryParser(Context context, GBDevice device) {
        // The identity lambda returns the summary it was given, unchanged.
        return summary -> summary;
    }

    /** The dashboard widgets that only this kind of device offers. */
    /** The handler that takes these files for the device, or null when none does. */
    default nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminPrgInstallHandler findInstallHandlerV2(Context context, List<Uri> files) {
        // The files are not inspected here; any list, empty or not, gets null.
        return null;
    }

    default DeviceWidgetsProvider getWidgetsProvider() {
        // An anonymous subclass that overrides nothing, so every widget call falls through to
        // DeviceWidgetsProvider's own behaviour; each call creates a new instance.
        return new DeviceWidgetsProvider() {
        };
    }
}
