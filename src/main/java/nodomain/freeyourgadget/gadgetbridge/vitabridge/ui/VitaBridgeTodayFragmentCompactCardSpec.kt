/*
 * Holds the text that a compact Today card shows: the title, styled value, optional lamp text and
 * subtitle, and whether any data exists.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.text.SpannableStringBuilder

data class VitaBridgeTodayFragmentCompactCardSpec(
    val title: String,
    val valueSpannable: SpannableStringBuilder,
    val lampText: String?,
    val subtitle: String,
    val hasData: Boolean
) {
    /**
     * The explicit toString prints every field in the same layout a generated data-class string
     * would use.
     */
    override fun toString(): String =
        "CompactCardSpec(title=$title, valueSpannable=$valueSpannable, lampText=$lampText, subtitle=$subtitle, hasData=$hasData)"
}
