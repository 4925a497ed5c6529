package nodomain.freeyourgadget.gadgetbridge.util.permissions;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Asks for several permissions one after another: each request opens a system dialog or settings
 * page, and the next one is asked for when the screen resumes afterwards. With skipGranted,
 * permissions the app already has are passed over.
 */
public class PermissionRequestQueue {
    private final boolean skipGranted;
    private final ArrayDeque<GBPermission> pending = new ArrayDeque<>();
    private boolean waiting;

    public PermissionRequestQueue(boolean skipGranted) {
        this.skipGranted = skipGranted;
    }

    /** Forgets any earlier sequence and asks for the first of these permissions. */
    public void start(Activity activity, List<GBPermission> permissions) {
        pending.clear();
        pending.addAll(permissions);
        waiting = false;
        next(activity);
    }

    /** Called when the screen resumes: asks for the next permission if one was being asked for. */
    public void resume(Activity activity) {
        if (waiting) {
            waiting = false;
            next(activity);
        }
    }

    public void cancel() {
        pending.clear();
        waiting = false;
    }

    private void next(Activity activity) {
        while (!pending.isEmpty()) {
            GBPermission permission = pending.poll();
            if (!permission.isAvailable(activity) || (skipGranted && permission.isGranted(activity))) {
                continue;
            }
            waiting = true;
            permission.request(activity);
            return;
        }
    }
}
