/*
 * Turns a small numeric id into a newly constructed device coordinator. The constructor stores the
 * id, and each call to build() switches on it and creates the matching coordinator class. The id
 * is the only state, and it is final and public. The mapping is purely positional: ids 0 to 28
 * each pick one class, and every other byte value falls through to the default branch. Nothing is
 * cached, so two build() calls on the same builder return two distinct objects. The sibling
 * builders B, C and D use the same numbering scheme, but each assigns its own classes to the
 * numbers.
 */
package nodomain.freeyourgadget.gadgetbridge.model;

import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.binary_sensor.coordinator.BinarySensorCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.casio.ggb100.CasioGGB100DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.casio.gwb5600.CasioGMWB5000DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.flipper.zero.FlipperZeroCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huami.amazfitgts.AmazfitGTSCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.freearc.HuaweiFreearcCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.freebuds5i.HuaweiFreebuds5iCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.freebuds6.HuaweiFreebuds6Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.freebudspro.HuaweiFreebudsProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.freeclip.HuaweiFreeClip2Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiband10.HuaweiBand10Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiband11.HuaweiBand11Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiband11pro.HuaweiBand11ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatch3.HuaweiWatch3Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatch4pro.HuaweiWatch4ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatch5.HuaweiWatch5Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatch6.HuaweiWatch6Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatch6.HuaweiWatch6ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatchfit.HuaweiWatchFitCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatchfit2.HuaweiWatchFit2Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatchfit3.HuaweiWatchFit3Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatchfit4pro.HuaweiWatchFit4ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatchfit5.HuaweiWatchFit5Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatchfit5pro.HuaweiWatchFit5ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatchultimate.HuaweiWatchUltimateCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.huaweiwatchultimate2.HuaweiWatchUltimate2Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.redmibuds.RedmiBuds4ActiveCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.redmibuds.RedmiBuds5ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.redmibuds.RedmiBuds6Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.vesc.VescCoordinator;

/**
 * Implements DeviceType$CoordinatorBuilder, whose build() is overridden below. An instance stands
 * for exactly one coordinator type, chosen by coordinatorId, and no coordinator exists until
 * build() is called.
 */
public final class DeviceCoordinatorBuilderA implements DeviceType$CoordinatorBuilder {
    /**
     * Selector read by build(). It has meaning only against this class's own case table: id 0 here
     * yields AmazfitGTSCoordinator, while id 0 in DeviceCoordinatorBuilderB yields
     * AmazfitFalconCoordinator.
     */
    public final byte coordinatorId;

    /**
     * Accepts any byte without checking it. An out-of-range value is not rejected here; it
     * resolves to the default coordinator when build() runs.
     */
    public DeviceCoordinatorBuilderA(byte b) {
        this.coordinatorId = b;
    }

    /**
     * Creates a new coordinator on every call by matching coordinatorId against the cases. It
     * never returns null and never throws for an unknown id. For example, new
     * DeviceCoordinatorBuilderA((byte) 7).build() reaches case 7 and returns a
     * HuaweiWatchFit3Coordinator.
     */
    @Override
    public final DeviceCoordinator build() {
        // The byte is promoted to int for the switch. Negative values such as (byte) 200, which is
        // -56, match no case and land in default.
        switch (this.coordinatorId) {
            case 0:
                return new AmazfitGTSCoordinator();
            case 1:
                return new HuaweiBand10Coordinator();
            case 2:
                return new RedmiBuds4ActiveCoordinator();
            case 3:
                return new HuaweiBand11Coordinator();
            case 4:
                return new HuaweiBand11ProCoordinator();
            case 5:
                return new HuaweiWatchFitCoordinator();
            case 6:
                return new HuaweiWatchFit2Coordinator();
            case 7:
                return new HuaweiWatchFit3Coordinator();
            case 8:
                return new HuaweiWatchFit4ProCoordinator();
            case 9:
                return new HuaweiWatchFit5Coordinator();
            case 10:
                return new HuaweiWatchFit5ProCoordinator();
            case 11:
                return new HuaweiWatchUltimateCoordinator();
            case 12:
                return new HuaweiWatchUltimate2Coordinator();
            case 13:
                return new RedmiBuds5ProCoordinator();
            case 14:
                return new HuaweiWatch3Coordinator();
            case 15:
                return new HuaweiWatch4ProCoordinator();
            case 16:
                return new CasioGMWB5000DeviceCoordinator();
            case 17:
                return new HuaweiWatch5Coordinator();
            case 18:
                return new HuaweiWatch6Coordinator();
            case 19:
                return new HuaweiWatch6ProCoordinator();
            case 20:
                return new HuaweiFreearcCoordinator();
            case 21:
                return new HuaweiFreeClip2Coordinator();
            case 22:
                return new HuaweiFreebuds5iCoordinator();
            case 23:
                return new HuaweiFreebudsProCoordinator();
            case 24:
                return new HuaweiFreebuds6Coordinator();
            case 25:
                return new RedmiBuds6Coordinator();
            case 26:
                return new VescCoordinator();
            case 27:
                return new CasioGGB100DeviceCoordinator();
            case 28:
                return new BinarySensorCoordinator();
            // Catches every value outside 0 to 28, so 29, 100 and -1 all produce
            // FlipperZeroCoordinator. Adding a case above this line takes that id away from
            // FlipperZeroCoordinator, and renumbering cases changes which class an existing id
            // maps to.
            default:
                return new FlipperZeroCoordinator();
        }
    }
}
