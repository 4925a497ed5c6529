package nodomain.freeyourgadget.gadgetbridge.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** App-wide helpers: toasts with a severity, notifications and the new-data broadcast. */
public class GB {
    private static final Logger LOG = LoggerFactory.getLogger(GB.class);

    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;

    public static final String ACTION_NEW_DATA = "nodomain.freeyourgadget.gadgetbridge.action.new_data";

    /** Shows the message (on the main thread) and logs it at its severity, with the cause if any. */
    public static void toast(final Context context, final String message, final int displayTime, final int severity, final Throwable ex) {
        switch (severity) {
            case ERROR:
                LOG.error(message, ex);
                break;
            case WARN:
                LOG.warn(message, ex);
                break;
            default:
                LOG.info(message, ex);
                break;
        }
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, displayTime).show());
    }

    public static void removeNotification(int id, Context context, String tag) {
        NotificationManagerCompat.from(context).cancel(tag, id);
    }

    /** Tells the screens that the device stored new data. */
    public static void signalActivityDataFinish(GBDevice device) {
        Intent intent = new Intent(ACTION_NEW_DATA);
        intent.putExtra(GBDevice.EXTRA_DEVICE, device);
        LocalBroadcastManager.getInstance(nodomain.freeyourgadget.gadgetbridge.GBApplication.getContext()).sendBroadcast(intent);
    }
}
