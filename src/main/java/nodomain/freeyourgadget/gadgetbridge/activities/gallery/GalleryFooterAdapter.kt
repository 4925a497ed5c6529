/*
 * Shows one centered indeterminate spinner row while loading is true and no row otherwise; the row
 * is never rebound.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.gallery

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator

/** The row under the grid that shows a spinner while a page is loading. */
class GalleryFooterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Setting this does not notify the RecyclerView. The row appears or disappears only when the
     * caller also reports the change, for example an insert at position 0 when it turns true.
     */
    var loading = false

    override fun getItemCount() = if (loading) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val frame = FrameLayout(parent.context)
        frame.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        frame.addView(CircularProgressIndicator(parent.context).apply { isIndeterminate = true },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return object : RecyclerView.ViewHolder(frame) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }
}
