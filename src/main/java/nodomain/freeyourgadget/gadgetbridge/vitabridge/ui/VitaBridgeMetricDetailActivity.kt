/*
 * Bundles a day detail, its naps and the latest date with data; data class equality compares all
 * three.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.appcompat.app.AppCompatActivity

import java.time.LocalDate

import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDayDetail

class VitaBridgeMetricDetailActivity : AppCompatActivity() {

    data class DayRenderKey(
        val dayDetail: MetricDayDetail,
        val sleepNaps: List<*>,
        val latestWithData: LocalDate?,
    )
}
