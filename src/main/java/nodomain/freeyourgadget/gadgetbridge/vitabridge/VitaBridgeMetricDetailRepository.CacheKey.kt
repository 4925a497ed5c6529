/*
 * Keys a cached detail result, and data-class equality means any differing field, including locale
 * or targets fingerprint, gives a distinct key.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.time.LocalDate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId

internal data class CacheKey(
    val card: TodayCardId,
    val day: LocalDate,
    val range: MetricDetailRange,
    val today: LocalDate,
    val localeTag: String,
    val targetsFingerprint: String,
)
