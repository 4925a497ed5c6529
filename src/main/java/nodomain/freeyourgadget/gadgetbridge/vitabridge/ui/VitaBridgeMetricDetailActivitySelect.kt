/*
 * Applies a callback value by kind: 0 reads it as an index into MetricDetailRange entries, and any
 * other kind casts it to a LocalDate and selects it.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.LocalDate

import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDetailRange

internal class VitaBridgeMetricDetailActivitySelect(
    @JvmField val activity: VitaBridgeMetricDetailActivity,
    @JvmField val kind: Byte,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind.toInt()) {
            // Range tab selected by index.
            0 -> {
                // An index outside entries or a non-Int value throws here.
                val range = MetricDetailRange.entries[value as Int]
                // Picking the range already shown does nothing; a change reloads without forcing a
                // refresh.
                if (activity.range != range) {
                    activity.range = range
                    activity.reload(false)
                }
            }
            else -> {
                val date = value as LocalDate
                activity.selectDate(date)
            }
        }
        return Unit
    }
}
