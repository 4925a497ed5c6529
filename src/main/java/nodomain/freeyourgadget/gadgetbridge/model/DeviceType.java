/*
 * Lists the supported device kinds, each paired with a constructor reference that builds its
 * coordinator. getDeviceCoordinator builds that coordinator on the first call and caches it in the
 * constant, so every device of one type shares a single coordinator instance for as long as the
 * enum is loaded. fromName turns a stored name back into a constant and falls back to UNKNOWN.
 */
package nodomain.freeyourgadget.gadgetbridge.model;

import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.UnknownDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.dji.DjiCameraCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.HuaweiCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.miscale.XiaomiScaleS400Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.miscale.XiaomiScaleS800Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.mijia_lywsd.MijiaLywsdCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.nxwear.NxWearB8Coordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.okok.OkOkScaleCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.soundpeats.SoundpeatsCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.yunmai.YunmaiScaleCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.zeblaze.stratos4pro.Stratos4ProCoordinator;

/**
 * The kinds of device this app supports, each with its coordinator. The name is what the
 * database stores for a device.
 */
public enum DeviceType {
    /**
     * Renaming a constant makes devices stored under the old name resolve to UNKNOWN through
     * fromName.
     */
    UNKNOWN(UnknownDeviceCoordinator::new),
    XIAOMI_SCALE_S400(XiaomiScaleS400Coordinator::new),
    XIAOMI_SCALE_S800(XiaomiScaleS800Coordinator::new),
    OKOK_SCALE(OkOkScaleCoordinator::new),
    YUNMAI_SCALE(YunmaiScaleCoordinator::new),
    ZEBLAZE_STRATOS_4_PRO(Stratos4ProCoordinator::new),
    SOUNDPEATS_EARBUDS(SoundpeatsCoordinator::new),
    MIJIA_LYWSD(MijiaLywsdCoordinator::new),
    NX_WEAR_B8(NxWearB8Coordinator::new),
    GARMIN(GarminCoordinator::new),
    HUAWEI_WATCH(HuaweiCoordinator::new),
    DJI_CAMERA(DjiCameraCoordinator::new);

    /** Creates the coordinator of a device type. */
    public interface CoordinatorBuilder {
        DeviceCoordinator build();
    }

    private final CoordinatorBuilder builder;
    /**
     * Null until the first getDeviceCoordinator call, and written only there, under the constant's
     * lock.
     */
    private DeviceCoordinator coordinator;

    DeviceType(CoordinatorBuilder builder) {
        this.builder = builder;
    }

    /**
     * Synchronized on the constant, so concurrent first calls build the coordinator only once.
     */
    public synchronized DeviceCoordinator getDeviceCoordinator() {
        if (coordinator == null) {
            coordinator = builder.build();
        }
        return coordinator;
    }

    /**
     * Unlike valueOf, a null or unmatched name yields UNKNOWN instead of an exception: for "FOO"
     * no constant's name equals it, so the loop ends and UNKNOWN is returned.
     */
    public static DeviceType fromName(String name) {
        for (DeviceType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
