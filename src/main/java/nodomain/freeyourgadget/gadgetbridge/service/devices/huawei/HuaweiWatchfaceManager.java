package nodomain.freeyourgadget.gadgetbridge.service.devices.huawei;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * A watch face's id (up to 16 bytes of text) carried as the app UUID of the device service's
 * start and delete requests, and back.
 */
public class HuaweiWatchfaceManager {
    public static UUID toWatchfaceUUID(String id) {
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(id.getBytes(StandardCharsets.UTF_8), 16));
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static String fromWatchfaceUUID(UUID uuid) {
        byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
