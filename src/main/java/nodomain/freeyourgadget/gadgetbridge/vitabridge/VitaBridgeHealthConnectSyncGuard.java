/*
 * Decides whether a Health Connect sync may start by checking three independent busy sources and
 * returning the first reason found. The device check and the WorkManager check swallow every
 * error, so a failure in either can only let the sync through, never block it. The WorkManager
 * step can block the calling thread for up to 1.5 seconds.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.text.StringsKt;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Global gate checked before a Health Connect sync is started.
 *
 * <p>Returns {@code null} when the sync may proceed, otherwise a
 * localized reason string. The sources checked, in order:</p>
 *
 * <ol>
 *   <li>any known device that is currently busy;</li>
 *   <li>any unfinished Health Connect sync work;</li>
 *   <li>the {@link #vitaBridgeSyncActive} flag.</li>
 * </ol>
 *
 * <p>The check is racy: a device may become busy right after it returns.</p>
 */
public abstract class VitaBridgeHealthConnectSyncGuard {

    /** Flag for a sync in progress. */
    public static final AtomicBoolean vitaBridgeSyncActive = new AtomicBoolean(false);

    /**
     * Returns {@code null} when the sync may start, otherwise the
     * localized reason text.
     */
    public static final String checkBusyReason(Context context) {
        // 1) Any device currently busy. Lookup errors count as "none busy".
        GBDevice busyDevice = null;
        try {
            List<GBDevice> devices = Collections.unmodifiableList(GBApplication.app().getDeviceManagerInstance().getDeviceList());
            // Walks the list in order and stops at the first busy device, so only that device is
            // named in the message.
            for (GBDevice device : devices) {
                if (device.isBusy()) {
                    busyDevice = device;
                    break;
                }
            }
        } catch (Throwable e) {
            busyDevice = null;
        }

        if (busyDevice != null) {
            String busyTask = busyDevice.mBusyTask;
            // A null or whitespace-only task, such as "  ", selects the message without a task.
            String task = busyTask != null && !StringsKt.isBlank(busyTask) ? busyTask : null;
            return task != null
                    ? context.getString(R.string.vb_r2_hc_guard_device_busy_with_task, busyDevice.getAliasOrName(), task)
                    : context.getString(R.string.vb_r2_hc_guard_device_busy, busyDevice.getAliasOrName());
        }

        // 2) Any unfinished Health Connect sync work. Query errors or timeouts count as "not
        // running".
        boolean hcRunning;
        try {
            Context applicationContext = context.getApplicationContext();
            ListenableFuture<List<WorkInfo>> workInfosByTag = WorkManager.getInstance(applicationContext)
                    .getWorkInfosByTag("HealthConnectSyncWorker");
            // get waits at most 1500 ms; a timeout, an interruption or a failed future is caught
            // below and treated as nothing running.
            List<WorkInfo> workInfos = workInfosByTag.get(1500L, TimeUnit.MILLISECONDS);
            hcRunning = false;
            for (WorkInfo workInfo : workInfos) {
                // Enqueued, blocked and running work all count; only succeeded, failed and
                // cancelled work is finished.
                if (!workInfo.getState().isFinished()) {
                    hcRunning = true;
                    break;
                }
            }
        } catch (Throwable e) {
            hcRunning = false;
        }

        if (hcRunning) {
            return context.getString(R.string.vb_r2_hc_guard_hc_running);
        }

        // 3) Sync-in-progress flag.
        if (vitaBridgeSyncActive.get()) {
            return context.getString(R.string.vb_r2_hc_guard_sync_active);
        }
        // Null is the only all-clear value.
        return null;
    }
}
