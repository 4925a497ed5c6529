/*
 * The DiffUtil callback that several lists share (filter entries, text replacements, sport
 * counts); classId tells the lists apart. Their rows are values without an identity of their own,
 * so a row is the same item, with the same contents, when it is equal.
 */
package nodomain.freeyourgadget.gadgetbridge.adapter

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

class GBDeviceDiffUtil<T : Any>(val classId: Byte = 0) : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
}
