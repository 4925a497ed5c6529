package nodomain.freeyourgadget.gadgetbridge.model;

import java.util.LinkedHashMap;

/**
 * Insertion-ordered map of heart rate zone keys to their color resources.
 */
public class HrZoneMap extends LinkedHashMap<String, Integer> {
}
