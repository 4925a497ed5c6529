/*
 * Shared JSON settings: one Gson instance and an ISO timestamp formatter that always writes an
 * explicit offset.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class VitaBridgeJson {

    /**
     * HTML escaping is off, so characters such as <, > and & are written literally rather than
     * escaped.
     */
    public static final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    public static String formatTimestamp(Instant timestamp, ZoneId fallbackZone) {
        return formatTimestamp(timestamp, fallbackZone, null);
    }

    public static String formatTimestamp(Instant timestamp, ZoneId fallbackZone, ZoneOffset preferredOffset) {
        // preferredOffset wins when it is non-null; otherwise the zone's offset at that instant
        // applies, which follows daylight saving. A zero offset prints as Z.
        ZoneOffset offset = preferredOffset != null ? preferredOffset : fallbackZone.getRules().getOffset(timestamp);
        String formatted = OffsetDateTime.ofInstant(timestamp, offset).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        return formatted;
    }
}
