/*
 * Radio-group listener that turns a checked view id into a segment position. A shared counter is
 * read on every change, and reports are muted while it is above zero.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.RadioGroup

import java.util.ArrayList

import kotlin.jvm.internal.Ref

/**
 * Maps a checked segment view id to its index in [segmentIds] and reports it, unless
 * [suppressed] is above zero.
 */
class SegmentCheckedListener(
    private val suppressed: Ref.IntRef,
    private val segmentIds: ArrayList<Int>,
    private val onIndexSelected: (Int) -> Unit,
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // The check comes before the lookup, so a muted change is dropped, not deferred.
        if (suppressed.element > 0) return
        // indexOf gives -1 for an id not in segmentIds, including the -1 RadioGroup passes when
        // the check is cleared, so nothing is reported.
        val index = segmentIds.indexOf(checkedId)
        if (index >= 0) onIndexSelected(index)
    }
}
