/*
 * Handles a tap on one chip by applying its fixed index to the whole row, then passing that index
 * to onSelected.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.view.View
import android.widget.TextView

class FilterChipClickListener(
    private val chips: java.util.ArrayList<FilterChipView>,
    private val labels: java.util.ArrayList<TextView>,
    private val context: Context,
    private val index: Int,
    private val onSelected: (Int) -> Unit,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Runs before onSelected, so the row is already updated when the callback fires.
        applySelection(chips, labels, context, index)
        onSelected(index)
    }
}
