/*
 * Gathers the widget types the dashboard can offer and the devices it should draw data from. all()
 * rebuilds the catalog on every call, with no cache. It takes a fixed common list, then the
 * widgets each current device's coordinator reports, so the catalog follows devices as they are
 * added or removed. byId searches that fresh catalog. The common list is concatenated first and
 * then de-duplicated by id, so a coordinator widget that reuses a common id is dropped.
 * dashboardDevices filters the device manager's devices by two dashboard prefs, matching checked
 * entries by device address.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDailyEnergyWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.ActiveCaloriesWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.ActiveTimeWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.AscentWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.BasalMetabolicRateWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.BloodPressureWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.BmiWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.BodyEnergyWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.BodyFatWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.BodyWaterWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.CaloriesWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.DescentWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.DistanceWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.DiveReadinessWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.GoalsWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.HeartRateWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.HrvWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.HydrationWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.LastActivityWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.MuscleMassWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.PaiWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.RespiratoryRateWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.SleepScoreWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.SleepWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.Spo2Widget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.StepsWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.StressWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TodayWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TrainingLoadWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TrainingReadinessWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TrainingStatusWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.Vo2MaxWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.WeightWidget

/**
 * All known widget types = common (not device-specific) ∪ the registered coordinators' widgets.
 * De-dupes by id, common types first.
 */
object WidgetRegistry {

    /**
     * Order matters here because distinctBy in all() keeps the first widget seen for each id.
     * Entries in this list therefore take precedence over device-provided ones and set the leading
     * order of the catalog.
     */
    private val common: List<GBWidget> = listOf(
        VitaBridgeDailyEnergyWidget,
        // Health / activity (device-agnostic)
        TodayWidget, StepsWidget, SleepWidget, HeartRateWidget, LastActivityWidget,
        // Time-series metrics
        WeightWidget,
        ActiveCaloriesWidget, AscentWidget, DescentWidget, ActiveTimeWidget,
        BasalMetabolicRateWidget, BloodPressureWidget, BmiWidget, BodyEnergyWidget, BodyFatWidget,
        BodyWaterWidget, CaloriesWidget, DistanceWidget, DiveReadinessWidget, GoalsWidget, HrvWidget,
        HydrationWidget, MuscleMassWidget, PaiWidget, RespiratoryRateWidget, SleepScoreWidget,
        Spo2Widget, StressWidget, TrainingLoadWidget, TrainingReadinessWidget,
        TrainingStatusWidget, Vo2MaxWidget,
    )

    @JvmStatic
    fun all(): List<GBWidget> {
        val devices = GBApplication.app().deviceManagerInstance.devices
        // Coordinators are de-duplicated before their widgets are requested, so two devices
        // handled by the same coordinator instance query its provider only once. With no devices,
        // only the common list remains.
        val fromDevices = devices
            .map { it.deviceCoordinator }
            .distinct()
            .flatMap { it.getWidgetsProvider().getWidgets() }
        return (common + fromDevices).distinctBy { it.id }
    }

    /**
     * Rebuilds the full catalog for every lookup. Returns null when neither the common list nor
     * any current device's coordinator offers this id.
     */
    fun byId(id: String): GBWidget? = all().firstOrNull { it.id == id }

    /**
     * Devices for the dashboard. When the "All devices" switch is ON every known device qualifies;
     * when OFF only the checked multi-select devices qualify.
     */
    fun dashboardDevices(): ArrayList<GBDevice> {
        val prefs = GBApplication.getPrefs()
        // The switch defaults to on, so with no saved pref every device qualifies.
        val all = prefs.getBoolean("dashboard_devices_all", true)
        // Defaults to an empty set, so with the switch off and nothing checked the result is
        // empty.
        val allowed = prefs.getStringSet("dashboard_devices_multiselect", emptySet())
        val devices = GBApplication.app().deviceManagerInstance.devices
        // Membership is tested by device address, and a new ArrayList is returned on each call.
        return devices.filterTo(ArrayList()) { all || allowed.contains(it.address) }
    }
}
