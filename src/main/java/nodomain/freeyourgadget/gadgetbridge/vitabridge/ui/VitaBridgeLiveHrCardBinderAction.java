/*
 * One Function0 class serves two callbacks, selected by the kind byte. Both read their
 * collaborators from fields of a shared StuckPlayerDetector: player, callback, clock and
 * playerListener. The font path returns a Typeface or null. The other path starts or stops the
 * controller, schedules or cancels the clock runnable on the handler, and then calls renderState
 * so the card reflects the outcome. It returns Unit.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.util.StuckPlayerDetector;

import kotlin.Result$Failure;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController$LiveHrState$CONNECTING;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController$LiveHrState$STREAMING;
import nodomain.freeyourgadget.vitabridge.R;

import org.mapsforge.map.android.view.MapView$1;
import org.mapsforge.map.util.LayerUtil;

public final class VitaBridgeLiveHrCardBinderAction implements Function0 {
    public final byte kind;
    public final StuckPlayerDetector detector;

    public VitaBridgeLiveHrCardBinderAction(StuckPlayerDetector stuckPlayerDetector, byte b) {
        this.kind = b;
        this.detector = stuckPlayerDetector;
    }

    // Kind 0 loads the numeric font; any other kind toggles live heart-rate streaming.
    @Override
    public final Object invoke() {
        byte b = this.kind;
        StuckPlayerDetector stuckPlayerDetector = this.detector;
        switch (b) {
            case 0: 
            {
                Object object;
                try {
                    // player is cast to VitaBridgeMetricDetailActivity. Any Throwable from the
                    // cast or the font load becomes a Result$Failure, which is mapped to null, so
                    // the caller gets null instead of an exception.
                    object = ResourcesCompat.getFont((VitaBridgeMetricDetailActivity) stuckPlayerDetector.player, R.font.vb_num_bold);
                }
                catch (Throwable throwable) {
                    object = new Result$Failure(throwable);
                }
                if (object instanceof Result$Failure) {
                    object = null;
                }
                return (Typeface) object;
            }
        }
        // The handler, clock runnable and controller are unchecked casts from the detector's
        // fields, so those fields must hold these types whenever this path runs.
        Handler handler = (Handler) stuckPlayerDetector.callback;
        MapView$1 clock = (MapView$1) stuckPlayerDetector.clock;
        VitaBridgeLiveHeartRateController controller = (VitaBridgeLiveHeartRateController) stuckPlayerDetector.playerListener;
        LayerUtil state = controller.state;
        // CONNECTING or STREAMING counts as running: a running session is stopped, and any other
        // state triggers a start.
        if (!(state instanceof VitaBridgeLiveHeartRateController$LiveHrState$CONNECTING) && !(state instanceof VitaBridgeLiveHeartRateController$LiveHrState$STREAMING)) {
            controller.start();
            // State is read again after start, because start may leave the controller outside
            // CONNECTING and STREAMING; the clock is posted only when it reached one of them.
            state = controller.state;
            if (state instanceof VitaBridgeLiveHeartRateController$LiveHrState$CONNECTING || state instanceof VitaBridgeLiveHeartRateController$LiveHrState$STREAMING) {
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
