/*
 * Converts a byte id into a new device coordinator through a fixed switch table. It follows the
 * pattern of the other builders in this package but uses a different set of classes. The
 * constructor stores the id, build() is its only reader, and each call allocates a fresh
 * coordinator rather than returning a shared one. Ids 0 to 28 pick specific classes, and every
 * other value, positive or negative, produces ColmiR03Coordinator.
 */
package nodomain.freeyourgadget.gadgetbridge.model;

import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.divoom.PixooCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.femometer.FemometerVinca2DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.hama.fit6900.HamaFit6900DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.jyou.BFH16DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.makibeshr3.MakibesHR3Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.ninebot.NinebotScooterCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.onebyone.OneByoneScaleCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.realme.RealmeBudsAir5ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.realme.RealmeBudsAir6ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.realme.RealmeBudsT300Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.redmibuds.RedmiBuds6ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.redmibuds.RedmiBuds8ActiveCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.soflow.SoFlowCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.sony.wena3.SonyWena3Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.wearfit.WearFitCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.wearfit.devices.WearfitX9UltraCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.withingsscanwatch.WithingsScanwatch2DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.withingsscanwatch.WithingsScanwatchDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.withingsscanwatch.WithingsScanwatchLightDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.withingssteelhr.WithingsSteelHRDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.xiaomi.watches.RedmiWatch3ActiveCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.xiaomi_hipee.XiaomiHipeeP1Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.xiaomi_scooters.XiaomiScooter5MaxCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.xplora.XploraXmoveDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.ColmiR02Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.ColmiR03Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.YawellR05Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.YawellR10Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.YawellR11Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.YawellY27Coordinator;

/**
 * Holds only the selector, never a coordinator reference, so creating a builder is cheap and the
 * coordinator itself is constructed only inside build().
 */
public final class DeviceCoordinatorBuilderC implements DeviceType$CoordinatorBuilder {
    /**
     * Public and final, and read only by build(). Its meaning is tied to this class's case
     * numbers.
     */
    public final byte coordinatorId;

    /**
     * Stores the byte unchecked. A caller casting an int loses the high bits first, so (byte) 259
     * becomes 3 and later builds RedmiBuds6ProCoordinator.
     */
    public DeviceCoordinatorBuilderC(byte b) {
        this.coordinatorId = b;
    }

    /**
     * Never returns null and never throws on an unknown id. For instance, id 10 builds
     * WithingsScanwatchDeviceCoordinator, 11 builds WithingsScanwatch2DeviceCoordinator, and 13
     * builds WithingsScanwatchLightDeviceCoordinator, with BFH16DeviceCoordinator at 12 in
     * between. Neighbouring numbers therefore say nothing about which class comes next.
     */
    @Override
    public final DeviceCoordinator build() {
        // The cases run densely from 0 to 28 with no gaps. That gives 29 explicit outcomes, and
        // the default branch is the 30th.
        switch (this.coordinatorId) {
            case 0:
                return new OneByoneScaleCoordinator();
            case 1:
                return new RealmeBudsT300Coordinator();
            case 2:
                return new RealmeBudsAir5ProCoordinator();
            case 3:
                return new RedmiBuds6ProCoordinator();
            case 4:
                return new RealmeBudsAir6ProCoordinator();
            case 5:
                return new SoFlowCoordinator();
            case 6:
                return new XiaomiScooter5MaxCoordinator();
            case 7:
                return new NinebotScooterCoordinator();
            case 8:
                return new XiaomiHipeeP1Coordinator();
            case 9:
                return new WithingsSteelHRDeviceCoordinator();
            case 10:
                return new WithingsScanwatchDeviceCoordinator();
            case 11:
                return new WithingsScanwatch2DeviceCoordinator();
            case 12:
                return new BFH16DeviceCoordinator();
            case 13:
                return new WithingsScanwatchLightDeviceCoordinator();
            case 14:
                return new SonyWena3Coordinator();
            case 15:
                return new RedmiBuds8ActiveCoordinator();
            case 16:
                return new FemometerVinca2DeviceCoordinator();
            case 17:
                return new PixooCoordinator();
            case 18:
                return new WearFitCoordinator();
            case 19:
                return new WearfitX9UltraCoordinator();
            case 20:
                return new HamaFit6900DeviceCoordinator();
            case 21:
                return new XploraXmoveDeviceCoordinator();
            case 22:
                return new YawellR05Coordinator();
            case 23:
                return new MakibesHR3Coordinator();
            case 24:
                return new YawellR10Coordinator();
            case 25:
                return new YawellR11Coordinator();
            case 26:
                return new YawellY27Coordinator();
            case 27:
                return new RedmiWatch3ActiveCoordinator();
            case 28:
                return new ColmiR02Coordinator();
            // Reached for 29 and for every id outside 0 to 28, including negatives such as (byte)
            // 255, which is -1. A case added above it removes that id from the ColmiR03Coordinator
            // fallback.
            default:
                return new ColmiR03Coordinator();
        }
    }
}
