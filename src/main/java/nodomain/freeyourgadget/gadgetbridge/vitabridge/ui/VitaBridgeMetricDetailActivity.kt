/*
 * Bundles a day detail, its naps and the latest date with data; data class equality compares all
 * three.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import java.time.LocalDate

import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDayDetail

class VitaBridgeMetricDetailActivity : AppCompatActivity() {

    data class DayRenderKey(
        val dayDetail: MetricDayDetail,
        val sleepNaps: List<*>,
        val latestWithData: LocalDate?,
    )

    companion object {
        const val EXTRA_CARD_ID = "card_id"
        const val EXTRA_DATE = "date"

        /** Opens the detail of the Today card [cardId] on [date]. */
        fun createIntent(context: Context, cardId: VitaBridgeTodayLayoutEngine.TodayCardId, date: LocalDate): Intent =
            Intent(context, VitaBridgeMetricDetailActivity::class.java)
                .putExtra(EXTRA_CARD_ID, cardId.name)
                .putExtra(EXTRA_DATE, date.toString())
    }
}
