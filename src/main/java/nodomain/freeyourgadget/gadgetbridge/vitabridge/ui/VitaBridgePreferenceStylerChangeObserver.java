/*
 * Every change callback, whatever its range or payload, does the same thing: it queues $restyleAll
 * on the RecyclerView's message queue.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Re-styles the visible rows after any adapter change; the restyle is posted to the
 * RecyclerView.
 */
public final class VitaBridgePreferenceStylerChangeObserver extends
        RecyclerView.AdapterDataObserver {

    public final RecyclerView $rv;
    public final Runnable $restyleAll;

    public VitaBridgePreferenceStylerChangeObserver(RecyclerView recyclerView, Runnable restyleAll) {
        this.$rv = recyclerView;
        this.$restyleAll = restyleAll;
    }

    @Override
    public void onChanged() {
        // Posting defers the restyle until after this callback returns. Several notifications in a
        // row each queue their own run.
        $rv.post($restyleAll);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        $rv.post($restyleAll);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        $rv.post($restyleAll);
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        $rv.post($restyleAll);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        $rv.post($restyleAll);
    }
}
