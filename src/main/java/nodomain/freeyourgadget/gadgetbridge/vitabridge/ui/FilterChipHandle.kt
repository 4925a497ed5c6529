package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.LinearLayout
import android.widget.TextView

/**
 * Handle for a built chip row: exposes the row's root view, its chips and labels, plus a callback
 * to set the selection externally.
 */
data class Handle(
    val root: LinearLayout,
    val chips: java.util.ArrayList<FilterChipView>,
    val labels: java.util.ArrayList<TextView>,
    val setSelectedIndex: FilterChipSelectionCallback,
)
