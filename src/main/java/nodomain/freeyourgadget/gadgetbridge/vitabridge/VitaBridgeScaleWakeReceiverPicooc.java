/*
 * The Picooc branch of VitaBridgeScaleWakeReceiver, kept out of the build: the Picooc scale (its
 * device type and support) belongs to the larger program, and no job here runs it.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.devices.picooc.PicoocScaleSupport;

final class VitaBridgeScaleWakeReceiverPicooc {
    static void handle(Context ctx, GBDevice device, ScanResult result) {
        switch (device.getType()) {
                case PICOOC_SCALE:
                    handlePicoocAdvertisement(ctx, device, result);
                    break;
        }
    }

    private static void handlePicoocAdvertisement(Context context, GBDevice device, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        PicoocScaleSupport.handleManufacturerSparseArray(
                context,
                device,
                record != null ? record.getManufacturerSpecificData() : null);
    }
}
