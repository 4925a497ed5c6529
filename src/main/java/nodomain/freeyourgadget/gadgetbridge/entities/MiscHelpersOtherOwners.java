/*
 * Outlined helpers of MiscHelpers for parts of the larger program that
 * this one doesn't have: the Bluetooth Classic transaction builder (service.btbr) and Garmin's
 * protobuf messages (proto.garmin GdiDataTypes, GdiRealtimeSettings). Nothing here calls them, so
 * this file stays out of the build (excluded-sources.txt); they belong in that class.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import com.google.protobuf.GeneratedMessageLite;

import java.util.Arrays;

import nodomain.freeyourgadget.gadgetbridge.proto.garmin.GdiDataTypes$UUID;
import nodomain.freeyourgadget.gadgetbridge.proto.garmin.GdiRealtimeSettings$FormattableString;
import nodomain.freeyourgadget.gadgetbridge.service.btbr.TransactionBuilder;

public abstract class MiscHelpersOtherOwners {
    /**
     * Arrays.copyOf keeps the first length bytes; a length larger than the array pads with zeros,
     * and a negative length throws NegativeArraySizeException. The write must come before queue so
     * the data is part of the queued transaction.
     */
    public static void writeAndQueue(byte[] bytes, int length, TransactionBuilder transactionBuilder) {
        transactionBuilder.write(Arrays.copyOf(bytes, length));
        transactionBuilder.queue();
    }

    /**
     * The builder starts as a copy of uuid, and mergeFrom then overlays the fields that are set in
     * other. buildPartial skips the initialization check that build would make.
     */
    public static GeneratedMessageLite mergeUuids(GdiDataTypes$UUID uuid, GdiDataTypes$UUID other) {
        GeneratedMessageLite.Builder newBuilder = GdiDataTypes$UUID.newBuilder(uuid);
        newBuilder.mergeFrom(other);
        return newBuilder.buildPartial();
    }

    /**
     * Same merge as mergeUuids: fields set in other win over those in formattableString, and
     * buildPartial returns the result without checking initialization.
     */
    public static GeneratedMessageLite mergeFormattableStrings(GdiRealtimeSettings$FormattableString formattableString, GdiRealtimeSettings$FormattableString other) {
        GeneratedMessageLite.Builder newBuilder = GdiRealtimeSettings$FormattableString.newBuilder(formattableString);
        newBuilder.mergeFrom(other);
        return newBuilder.buildPartial();
    }
}
