/*
 * Builds a device coordinator from a stored byte id. The constructor captures the id, and build()
 * uses one switch to construct the matching class, creating a new object on each call. Ids 0 to 28
 * are assigned explicitly, and every other value goes to KW19BCoordinator, so no id produces null
 * or an exception. The numbering is private to this class, and the same id in a sibling builder
 * names a different coordinator.
 */
package nodomain.freeyourgadget.gadgetbridge.model;

import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.banglejs.BangleJSCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.fitcloud.colmi.ColmiI31Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.gloryfit.watches.ColmiP10Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huami.amazfitbip.AmazfitBipCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.AltVibeCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.BlackviewR60Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.C20Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.C20ProCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.ColmiI28UltraCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.ColmiP76Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.ColmiP80Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.ColmiP81Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.ColmiV72Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.ColmiV73Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.ColmiV76Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.ColmiV89Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.HC96Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.KW19BCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.L70Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.moyoung.MisirunC17Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.overmax.OVTouch26Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.qhybrid.QHybridCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.xiaomi.watches.RedmiSmartBand2Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.xiaomi.watches.RedmiWatch3Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.ColmiR06Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.ColmiR07Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.ColmiR09Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.ColmiR10Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.ColmiR12Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yawell.ring.H59Coordinator;

/**
 * A small immutable holder around coordinatorId. Its only behaviour is the build() override of
 * DeviceType$CoordinatorBuilder.
 */
public final class DeviceCoordinatorBuilderD implements DeviceType$CoordinatorBuilder {
    /**
     * Fixed at construction and public. Changing which class a number stands for means editing the
     * case table in build(), not this field.
     */
    public final byte coordinatorId;

    /**
     * Stores the id without validation, leaving all range handling to the default branch in
     * build().
     */
    public DeviceCoordinatorBuilderD(byte b) {
        this.coordinatorId = b;
    }

    /**
     * Allocates one coordinator per call. Tracing id 15 gives BangleJSCoordinator, id 26 gives
     * QHybridCoordinator, and id 29 matches no case and gives KW19BCoordinator.
     */
    @Override
    public final DeviceCoordinator build() {
        // The byte is widened to int for matching. Values from -128 to -1 and from 29 to 127 all
        // miss the explicit cases.
        switch (this.coordinatorId) {
            case 0:
                return new OVTouch26Coordinator();
            case 1:
                return new ColmiR06Coordinator();
            case 2:
                return new ColmiR07Coordinator();
            case 3:
                return new ColmiR09Coordinator();
            case 4:
                return new ColmiR10Coordinator();
            case 5:
                return new ColmiR12Coordinator();
            case 6:
                return new H59Coordinator();
            case 7:
                return new ColmiI28UltraCoordinator();
            case 8:
                return new ColmiI31Coordinator();
            case 9:
                return new RedmiWatch3Coordinator();
            case 10:
                return new ColmiP10Coordinator();
            case 11:
                return new ColmiP76Coordinator();
            case 12:
                return new ColmiP80Coordinator();
            case 13:
                return new ColmiP81Coordinator();
            case 14:
                return new ColmiV72Coordinator();
            case 15:
                return new BangleJSCoordinator();
            case 16:
                return new ColmiV73Coordinator();
            case 17:
                return new ColmiV76Coordinator();
            case 18:
                return new ColmiV89Coordinator();
            case 19:
                return new AltVibeCoordinator();
            case 20:
                return new BlackviewR60Coordinator();
            case 21:
                return new RedmiSmartBand2Coordinator();
            case 22:
                return new AmazfitBipCoordinator();
            case 23:
                return new MisirunC17Coordinator();
            case 24:
                return new C20Coordinator();
            case 25:
                return new C20ProCoordinator();
            case 26:
                return new QHybridCoordinator();
            case 27:
                return new L70Coordinator();
            case 28:
                return new HC96Coordinator();
            // Fallback for every unlisted id, so any value outside 0 to 28 still yields a
            // KW19BCoordinator rather than failing. A new case added above takes its number away
            // from this branch.
            default:
                return new KW19BCoordinator();
        }
    }
}
