/*
 * The click listener of one sport row: hands the row's sport to the adapter's click handler.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics;

import android.view.View;

public final class SportRowClickListener implements View.OnClickListener {
    public final SportListAdapter adapter;
    public final SportCount sport;
    public final byte classId;

    public SportRowClickListener(SportListAdapter adapter, SportCount sport, byte classId) {
        this.adapter = adapter;
        this.sport = sport;
        this.classId = classId;
    }

    @Override
    public void onClick(View view) {
        adapter.onClick.onClick(sport);
    }
}
