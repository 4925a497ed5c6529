/*
 * A function object that selects a chip by index without a click. It uses the same applySelection
 * call as FilterChipClickListener but never invokes an onSelected callback.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.widget.TextView

/**
 * Lets the outside set the selected index of a chip row: applies the given index to the row's chips and labels.
 */
class FilterChipSelectionCallback(
    private val chipRows: java.util.ArrayList<FilterChipView>,
    private val labelViews: java.util.ArrayList<TextView>,
    private val context: Context,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        applySelection(chipRows, labelViews, context, index)
    }
}
