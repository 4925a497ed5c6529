package nodomain.freeyourgadget.gadgetbridge.database;

import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.Device;
import nodomain.freeyourgadget.gadgetbridge.entities.DeviceDao;
import nodomain.freeyourgadget.gadgetbridge.entities.User;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** Finds and creates the stored rows of devices and of the user. */
public class DBHelper {
    /** The stored row of the device, or null if it was never stored. */
    public static Device findDevice(GBDevice gbDevice, DaoSession session) {
        List<Device> devices = session.getDeviceDao().queryBuilder()
                .where(DeviceDao.Properties.Identifier.eq(gbDevice.getAddress())).list();
        return devices.isEmpty() ? null : devices.get(0);
    }

    /** The stored row of the device, stored now if it was not; its names and type are updated. */
    public static Device getDevice(GBDevice gbDevice, DaoSession session) {
        Device device = findDevice(gbDevice, session);
        if (device == null) {
            device = new Device();
            device.identifier = gbDevice.getAddress();
        }
        device.name = gbDevice.getName() != null ? gbDevice.getName() : "";
        device.alias = gbDevice.getAlias();
        device.typeName = gbDevice.getType().name();
        device.manufacturer = gbDevice.getDeviceCoordinator().getManufacturer();
        device.model = gbDevice.getModel();
        session.getDeviceDao().insertOrReplace(device);
        return device;
    }

    /** The app's one user, created on first use. */
    public static User getUser(DaoSession session) {
        List<User> users = session.getUserDao().loadAll();
        if (!users.isEmpty()) {
            return users.get(0);
        }
        User user = new User();
        user.name = "user";
        session.getUserDao().insert(user);
        return user;
    }
}
