/*
 * The rows of a list of texts, here the filter entries of one notification app: a tap opens the
 * entry in the editor dialog of NotificationAppFilterEntriesActivity.
 */
package nodomain.freeyourgadget.gadgetbridge.adapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppFilterEntriesActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeUi
import nodomain.freeyourgadget.vitabridge.R

/**
 * The rows are plain TextViews built in code. A tap passes the row's current position and text to
 * the activity's editor.
 */
class DeviceInstallAdapter(private val activity: NotificationAppFilterEntriesActivity) :
    RecyclerView.Adapter<DeviceInstallAdapter.ViewHolder>() {
    /**
     * Only setItems replaces the list, so the list the adapter reads always matches the updates it
     * has dispatched.
     */
    var items: List<String> = emptyList()
        private set

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /** Shows [newItems], moving only the rows that [diff] finds changed. */
    fun setItems(newItems: List<String>, diff: DiffUtil.ItemCallback<String>) {
        /**
         * The old list is captured before items is replaced, because the diff callback compares
         * both lists by index after the swap.
         */
        val old = items
        items = newItems
        /**
         * calculateDiff runs on the calling thread. dispatchUpdatesTo then sends insert, remove,
         * move and change events, so only the affected rows rebind.
         */
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(o: Int, n: Int) = diff.areItemsTheSame(old[o], newItems[n])
            override fun areContentsTheSame(o: Int, n: Int) = diff.areContentsTheSame(old[o], newItems[n])
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        // The padding is 16 dp left and right, and half of that (pad / 2) at the top and bottom.
        val pad = VitaBridgeUi.dp(context, 16)
        return ViewHolder(TextView(context).apply {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the row takes the full width, and its
            // height follows the text but is at least the minHeight set below.
            layoutParams = RecyclerView.LayoutParams(-1, -2)
            minHeight = VitaBridgeUi.dp(context, 52)
            setPadding(pad, pad / 2, pad, pad / 2)
            gravity = android.view.Gravity.CENTER_VERTICAL
            textSize = 15f
            setTextColor(context.getColor(R.color.vb_ink))
            VitaBridgeUi.applyRippleForeground(this, 0)
        })
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = items[position]
        holder.text.setOnClickListener {
            // The position is read at tap time, not captured at bind time, because inserts or
            // removals shift rows without rebinding them. NO_POSITION shows up while the row is
            // being removed or the adapter is mid-update.
            val index = holder.bindingAdapterPosition
            // The text is read from the current list, so the editor gets what the row shows now.
            if (index != RecyclerView.NO_POSITION) activity.openEditor(index, items[index])
        }
    }
}
