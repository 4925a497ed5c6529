/*
 * Listener that passes every row view to VitaBridgePreferenceRows.styleRow, with the captured context and
 * RecyclerView, as soon as the view is attached. Recycled views are therefore styled again each
 * time they come back on screen.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Styles each row as it is attached to the window. */
public final class VitaBridgePreferenceStylerAttachListener implements
        RecyclerView.OnChildAttachStateChangeListener {

    public final Context $ctx;
    public final RecyclerView $rv;

    public VitaBridgePreferenceStylerAttachListener(Context context, RecyclerView recyclerView) {
        this.$ctx = context;
        this.$rv = recyclerView;
    }

    @Override
    public void onChildViewAttachedToWindow(@NonNull final View view) {
        // Runs on every attach, not only the first bind, so styleRow has to give the same result
        // when applied repeatedly to one view.
        VitaBridgePreferenceRows.styleRow($ctx, $rv, view);
    }

    @Override
    public void onChildViewDetachedFromWindow(@NonNull final View view) {
        // Nothing to undo on detach.
    }
}
