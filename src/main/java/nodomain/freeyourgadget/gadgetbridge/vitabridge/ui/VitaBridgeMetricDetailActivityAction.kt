/*
 * Dispatches on kind to one of four screen actions: 0 loads the bold number font, 1 and 2 move the
 * selected date back or forward by one day, and any other value opens the day calendar sheet,
 * whose pick goes through VitaBridgeMetricDetailActivitySelect with kind 1 into selectDate.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.coroutineScope

import java.time.LocalDate

import nodomain.freeyourgadget.vitabridge.R

internal class VitaBridgeMetricDetailActivityAction(
    @JvmField val activity: VitaBridgeMetricDetailActivity,
    @JvmField val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind.toInt()) {
            // Number font; null when it cannot be loaded.
            0 ->
                try {
                    ResourcesCompat.getFont(activity, R.font.vb_num_bold)
                } catch (error: Throwable) {
                    // Any Throwable, not just a missing resource, ends up as null rather than
                    // propagating.
                    null
                }
            // Previous day.
            1 -> {
                // Stepping back from LocalDate.MIN would make minusDays throw, so the date stays
                // put there.
                if (activity.selectedDate > LocalDate.MIN) {
                    activity.selectDate(activity.selectedDate.minusDays(1))
                }
                Unit
            }
            // Next day.
            2 -> {
                activity.selectDate(activity.selectedDate.plusDays(1))
                Unit
            }
            // Day picker.
            else -> {
                VitaBridgeCalendarSheet.show(
                    activity,
                    activity.lifecycle.coroutineScope,
                    activity.selectedDate,
                    VitaBridgeCalendarSheet.Mode.DAY,
                    VitaBridgeMetricDetailActivitySelect(activity, 1),
                )
                Unit
            }
        }
}
