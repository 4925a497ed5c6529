/*
 * Builds lookup tables once, when the class loads, that turn an enum ordinal into a small case
 * number.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId;

/**
 * Switch tables for the metric detail aggregator, indexed by enum ordinal.
 */
public abstract class VitaBridgeMetricDetailAggregatorSwitchTables {
    public static final int[] CARD_ORDINALS;
    public static final int[] RANGE_ORDINALS;

    static {
        // Sized to the whole enum, so ordinals left unassigned below stay 0. Because ordinal 9 is
        // written, TodayCardId must keep at least ten constants; a shorter array would throw
        // ArrayIndexOutOfBoundsException, which the NoSuchFieldError handlers do not catch.
        int[] cardMapping = new int[TodayCardId.values().length];
        try {
            cardMapping[5] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cardMapping[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            cardMapping[6] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            cardMapping[1] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            cardMapping[8] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            cardMapping[7] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            cardMapping[4] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            cardMapping[3] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            cardMapping[9] = 9;
        } catch (NoSuchFieldError e) {}
        CARD_ORDINALS = cardMapping;
        // Uses the same scheme for the range enum: ordinals 0, 1 and 2 map to 1, 2 and 3, so
        // MetricDetailRange needs at least three constants.
        int[] rangeMapping = new int[MetricDetailRange.values().length];
        try {
            rangeMapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            rangeMapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            rangeMapping[2] = 3;
        } catch (NoSuchFieldError e) {}
        RANGE_ORDINALS = rangeMapping;
    }
}
