/*
 * Gathers what a metric detail page shows for one Today card: title, chosen date and range, that
 * day's detail, period summary, daily rows and sleep naps.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import androidx.annotation.StringRes

import java.time.LocalDate

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine

data class MetricDetailPayload(
    val cardId: VitaBridgeTodayLayoutEngine.TodayCardId,
    val pageTitle: String,
    val selectedDate: LocalDate,
    val range: MetricDetailRange,
    val dayDetail: MetricDayDetail,
    val periodSummary: MetricPeriodSummary,
    val rowsSectionTitle: String,
    val rows: ArrayList<MetricDailyRow>,
    val upstreamChartTab: String?,
    @param:StringRes val upstreamTitleRes: Int,
    val sleepNaps: List<MetricSleepNap>,
)
