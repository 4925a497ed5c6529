package nodomain.freeyourgadget.gadgetbridge.devices;

import android.content.Context;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** An extra button on a device's card, shown when the device can do it. */
public interface DeviceCardAction {
    int getIcon(GBDevice device);

    String getDescription(Context context, GBDevice device);

    String getId();

    boolean isVisible(GBDevice device);
}
