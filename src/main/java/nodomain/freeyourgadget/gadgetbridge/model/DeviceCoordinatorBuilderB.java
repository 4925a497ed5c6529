/*
 * Maps a byte id to a newly built device coordinator in the same way as DeviceCoordinatorBuilderA,
 * but with its own table. Ids 0 to 28 select one coordinator class each, and anything else yields
 * IGPSportBSC500Coordinator. The constructor fixes the id once, and build() reads it in a single
 * switch, allocating a fresh object per call with no shared or cached state. The mapping depends
 * only on the case numbers, so an id stored elsewhere keeps its meaning only while those numbers
 * here stay unchanged.
 */
package nodomain.freeyourgadget.gadgetbridge.model;

import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.atcbleoepl.ATCBLEOEPLCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.beurer.BeurerBm59Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.beurer.BeurerBm69Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.braun.BraunBPW4500DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.coospo.CoospoH6Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.coospo.CoospoH808SCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.coospo.CoospoH9ZCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.coospo.CoospoHW807Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.coospo.CoospoHW9Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.generic_headphones.GenericHeadphonesCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.generic_hr.GenericHeartRateCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.generic_scale.GenericWeightScaleCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huami.zeppos.watches.AmazfitFalconCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.igpsport.IGPSportBSC100MaxCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.igpsport.IGPSportBSC200Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.igpsport.IGPSportBSC200SCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.igpsport.IGPSportBSC300Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.igpsport.IGPSportBSC300TCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.igpsport.IGPSportBSC500Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.keephealth.C60DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.polar.PolarH10DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.polar.PolarH9DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.sbm_67.SanitasSBM67Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.sbm_67.SilverCrestSBM67Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.teufel.TeufelMyndCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.thermalprinter.ThermalPrinterCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.ultrahuman.UltrahumanDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.xiaomi.watches.RedmiSmartBandProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.xiaomi.watches.RedmiWatch4Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.zendure.SolarFlowDeviceCoordinator;

/**
 * One instance stands for one coordinator type, held as an id rather than an object, so no
 * coordinator is created until build() is called.
 */
public final class DeviceCoordinatorBuilderB implements DeviceType$CoordinatorBuilder {
    /**
     * Final, so a given builder always produces the same class. The value is compared only against
     * this class's cases, not those of the other builders.
     */
    public final byte coordinatorId;

    /**
     * Performs no range check. The id is stored as given, and any value outside 0 to 28 is
     * resolved later by the default branch.
     */
    public DeviceCoordinatorBuilderB(byte b) {
        this.coordinatorId = b;
    }

    /**
     * Returns a new DeviceCoordinator each time and never null. Tracing id 22, the switch reaches
     * case 22 and constructs PolarH10DeviceCoordinator, while id 11 gives
     * PolarH9DeviceCoordinator.
     */
    @Override
    public final DeviceCoordinator build() {
        // Switches on the byte value promoted to int. The whole signed range from -128 to 127 is
        // accepted, and only 29 of those values have explicit cases.
        switch (this.coordinatorId) {
            case 0:
                return new AmazfitFalconCoordinator();
            case 1:
                return new GenericHeadphonesCoordinator();
            case 2:
                return new ThermalPrinterCoordinator();
            case 3:
                return new GenericHeartRateCoordinator();
            case 4:
                return new UltrahumanDeviceCoordinator();
            case 5:
                return new ATCBLEOEPLCoordinator();
            case 6:
                return new CoospoH6Coordinator();
            case 7:
                return new CoospoHW9Coordinator();
            case 8:
                return new CoospoHW807Coordinator();
            case 9:
                return new CoospoH9ZCoordinator();
            case 10:
                return new CoospoH808SCoordinator();
            case 11:
                return new PolarH9DeviceCoordinator();
            case 12:
                return new RedmiSmartBandProCoordinator();
            case 13:
                return new C60DeviceCoordinator();
            case 14:
                return new GenericWeightScaleCoordinator();
            case 15:
                return new SolarFlowDeviceCoordinator();
            case 16:
                return new SanitasSBM67Coordinator();
            case 17:
                return new SilverCrestSBM67Coordinator();
            case 18:
                return new BeurerBm59Coordinator();
            case 19:
                return new BeurerBm69Coordinator();
            case 20:
                return new BraunBPW4500DeviceCoordinator();
            case 21:
                return new TeufelMyndCoordinator();
            case 22:
                return new PolarH10DeviceCoordinator();
            case 23:
                return new IGPSportBSC100MaxCoordinator();
            case 24:
                return new RedmiWatch4Coordinator();
            case 25:
                return new IGPSportBSC200Coordinator();
            case 26:
                return new IGPSportBSC200SCoordinator();
            case 27:
                return new IGPSportBSC300Coordinator();
            case 28:
                return new IGPSportBSC300TCoordinator();
            // Everything not listed above ends here; for example, 29, 50 and -3 all build an
            // IGPSportBSC500Coordinator. Adding a new case above takes that id away from this
            // branch.
            default:
                return new IGPSportBSC500Coordinator();
        }
    }
}
