/*
 * One Function0 class serves two callbacks, selected by the kind byte. Both read their
 * collaborators from fields of a shared VitaBridgeLiveHrCardBinder: player, callback, clock and
 * playerListener. The font path returns a Typeface or null. The other path starts or stops the
 * controller, schedules or cancels the clock runnable on the handler, and then calls renderState
 * so the card reflects the outcome. It returns Unit.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.content.res.ResourcesCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController;
import nodomain.freeyourgadget.vitabridge.R;


public final class VitaBridgeLiveHrCardBinderAction implements Function0 {
    public final byte kind;
    public final VitaBridgeLiveHrCardBinder detector;

    public VitaBridgeLiveHrCardBinderAction(VitaBridgeLiveHrCardBinder stuckPlayerDetector, byte b) {
        this.kind = b;
        this.detector = stuckPlayerDetector;
    }

    // Kind 0 loads the numeric font; any other kind toggles live heart-rate streaming.
    @Override
    public final Object invoke() {
        byte b = this.kind;
        VitaBridgeLiveHrCardBinder stuckPlayerDetector = this.detector;
        switch (b) {
            case 0: 
            {
                Object object;
                try {
                    // Any Throwable from the font load gives null, so the caller gets null instead of
                    // an exception.
                    object = ResourcesCompat.getFont(stuckPlayerDetector.player, R.font.vb_num_bold);
                }
                catch (Throwable throwable) {
                    object = null;
                }
                return (Typeface) object;
            }
        }
        // The handler, clock runnable and controller are unchecked casts from the detector's
        // fields, so those fields must hold these types whenever this path runs.
        Handler handler = (Handler) stuckPlayerDetector.callback;
        Runnable clock = stuckPlayerDetector.clock;
        VitaBridgeLiveHeartRateController controller = (VitaBridgeLiveHeartRateController) stuckPlayerDetector.playerListener;
        VitaBridgeLiveHeartRateController.LiveHrState state = controller.getState();
        // CONNECTING or STREAMING counts as running: a running session is stopped, and any other
        // state triggers a start.
        if (!(state instanceof VitaBridgeLiveHeartRateController.LiveHrState.CONNECTING) && !(state instanceof VitaBridgeLiveHeartRateController.LiveHrState.STREAMING)) {
            controller.start();
            // State is read again after start, because start may leave the controller outside
            // CONNECTING and STREAMING; the clock is posted only when it reached one of them.
            state = controller.getState();
            if (state instanceof VitaBridgeLiveHeartRateController.LiveHrState.CONNECTING || state instanceof VitaBridgeLiveHeartRateController.LiveHrState.STREAMING) {
                // Removing before posting keeps at most one pending clock callback, so repeated
                // starts do not stack ticks. The first tick comes 1000 ms later.
                handler.removeCallbacks(clock);
                handler.postDelayed(clock, 1000L);
            }
        } else {
            controller.stop();
            // Cancels any pending tick so the clock stops with the session.
            handler.removeCallbacks(clock);
        }
        // Runs on both branches, including a start that left the controller idle, so the card
        // never shows a stale state.
        stuckPlayerDetector.renderState();
        return Unit.INSTANCE;
    }
}
