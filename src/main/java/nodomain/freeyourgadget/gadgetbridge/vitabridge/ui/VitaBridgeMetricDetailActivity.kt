/*
 * Bundles a day detail, its naps and the latest date with data; data class equality compares all
 * three.
 *
 * The metric detail screen of one Today card: the selected day with its chart and figures, the
 * week, 30 days or 12 months around it with a trend strip and a row per day or month, and for the
 * heart-rate card a live heart-rate card of a connected device. The day moves by the arrows, a
 * swipe, the calendar or a tap on the strip or a row; each change reloads through
 * reloadMetricDetail.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.time.LocalDate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.RealtimeHeartRateMode
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDayDetail
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDetailPayload
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDetailRange
import nodomain.freeyourgadget.gadgetbridge.vitabridge.RowGoalState
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeMetricDetailRepository
import nodomain.freeyourgadget.vitabridge.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class VitaBridgeMetricDetailActivity : AppCompatActivity() {

    data class DayRenderKey(
        val dayDetail: MetricDayDetail,
        val sleepNaps: List<*>,
        val latestWithData: LocalDate?,
    )

    internal val repository = VitaBridgeMetricDetailRepository
    internal lateinit var cardId: VitaBridgeTodayLayoutEngine.TodayCardId
    internal var selectedDate: LocalDate = LocalDate.now()
    internal var range = MetricDetailRange.WEEK
    /** The payload on screen; null until the first load finished. */
    internal var rendered: MetricDetailPayload? = null
    internal var liveHrBinder: VitaBridgeLiveHrCardBinder? = null
    private var loadJob: Job? = null
    private val liveHrReceiver = VitaBridgeMetricDetailActivityLiveHrReceiver(this, 0)
    private val newDataReceiver = VitaBridgeMetricDetailActivityLiveHrReceiver(this, 1)

    private lateinit var title: TextView
    private lateinit var dateLabel: TextView
    private lateinit var message: TextView
    private val rangeTabs = ArrayList<TextView>()
    private lateinit var heroValue: TextView
    private lateinit var heroDetail: TextView
    private lateinit var lamp: VitaBridgeStatusLampView
    private lateinit var miniChart: VitaBridgeMetricMiniChartView
    private lateinit var dayStats: TextView
    private lateinit var liveHrContainer: LinearLayout
    private lateinit var summaryTitle: TextView
    private lateinit var verdict: TextView
    private lateinit var kpis: TextView
    private lateinit var strip: VitaBridgePeriodTrendStripView
    private lateinit var rowsTitle: TextView
    private lateinit var rows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cardId = VitaBridgeTodayLayoutEngine.TodayCardId.valueOf(intent.getStringExtra(EXTRA_CARD_ID) ?: "STEPS")
        selectedDate = intent.getStringExtra(EXTRA_DATE)?.let(LocalDate::parse)?.let { minOf(it, LocalDate.now()) } ?: LocalDate.now()
        val dp = { value: Int -> VitaBridgeUi.dp(this, value) }
        fun text(size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
            textSize = size
            setTextColor(getColor(color))
            if (bold) setTypeface(null, Typeface.BOLD)
        }
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(24))
        }
        title = text(22f, R.color.vb_ink, true)
        page.addView(title)

        val dateRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        fun navButton(label: String, descriptionRes: Int, kind: Byte) = text(20f, R.color.vb_ink).apply {
            text = label
            gravity = Gravity.CENTER
            contentDescription = getString(descriptionRes)
            setOnClickListener { VitaBridgeMetricDetailActivityAction(this@VitaBridgeMetricDetailActivity, kind).invoke() }
        }
        dateRow.addView(navButton("‹", R.string.vb_detail_prev_day, 1), LinearLayout.LayoutParams(dp(48), dp(48)))
        dateLabel = text(15f, R.color.vb_ink).apply {
            gravity = Gravity.CENTER
            setOnClickListener { VitaBridgeMetricDetailActivityAction(this@VitaBridgeMetricDetailActivity, 3).invoke() }
        }
        dateRow.addView(dateLabel, LinearLayout.LayoutParams(0, dp(48), 1f))
        dateRow.addView(navButton("›", R.string.vb_detail_next_day, 2), LinearLayout.LayoutParams(dp(48), dp(48)))
        page.addView(dateRow)

        val tabs = LinearLayout(this)
        listOf(R.string.vb_detail_range_week, R.string.vb_detail_range_month, R.string.vb_detail_range_year).forEachIndexed { index, res ->
            val tab = text(13f, R.color.vb_ink2).apply {
                text = getString(res)
                gravity = Gravity.CENTER
                setOnClickListener { VitaBridgeMetricDetailActivitySelect(this@VitaBridgeMetricDetailActivity, 0).invoke(index) }
            }
            rangeTabs += tab
            tabs.addView(tab, LinearLayout.LayoutParams(0, dp(40), 1f))
        }
        page.addView(tabs)

        message = text(14f, R.color.vb_ink2).apply { visibility = View.GONE }
        page.addView(message)

        val (dayCard, dayColumn) = VitaBridgeSurfaces.cardContainer(this, VitaBridgeSurfaces.Level.SURFACE)
        heroValue = text(32f, R.color.vb_ink, true)
        (VitaBridgeMetricDetailActivityAction(this, 0).invoke() as Typeface?)?.let { heroValue.typeface = it }
        heroDetail = text(13f, R.color.vb_ink3)
        lamp = VitaBridgeStatusLampView(this)
        miniChart = VitaBridgeMetricMiniChartView(this).apply { onScrub = { heroDetail.text = it } }
        dayStats = text(13f, R.color.vb_ink2)
        dayColumn.addView(heroValue)
        dayColumn.addView(heroDetail)
        dayColumn.addView(lamp)
        dayColumn.addView(miniChart, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(96)))
        dayColumn.addView(dayStats)
        dayCard.setOnTouchListener(VitaBridgeMetricDetailActivitySwipeListener(Ref.FloatRef(), Ref.FloatRef(), this))
        page.addView(dayCard, cardParams())

        liveHrContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(liveHrContainer)

        val (summaryCard, summaryColumn) = VitaBridgeSurfaces.cardContainer(this, VitaBridgeSurfaces.Level.SURFACE)
        summaryTitle = text(15f, R.color.vb_ink, true)
        verdict = text(14f, R.color.vb_ink2)
        kpis = text(13f, R.color.vb_ink2)
        strip = VitaBridgePeriodTrendStripView(this).apply { onSelectDate = ::selectDate }
        summaryColumn.addView(summaryTitle)
        summaryColumn.addView(verdict)
        summaryColumn.addView(kpis)
        summaryColumn.addView(strip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(80)))
        page.addView(summaryCard, cardParams())

        rowsTitle = text(15f, R.color.vb_ink, true)
        page.addView(rowsTitle)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(rows)

        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.vb_canvas))
            addView(page)
        })
        LocalBroadcastManager.getInstance(this).registerReceiver(
            liveHrReceiver,
            IntentFilter(GBDevice.ACTION_DEVICE_CHANGED).apply { addAction(VitaBridgeTodayFragment.ACTION_REALTIME_SAMPLES) },
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(newDataReceiver, IntentFilter(GB.ACTION_NEW_DATA))
        ensureLiveHrCardAttached()
        reload(false)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(liveHrReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newDataReceiver)
        liveHrBinder?.let {
            it.callback.removeCallbacks(it.clock)
            it.playerListener.stop()
        }
        super.onDestroy()
    }

    private fun cardParams() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { bottomMargin = VitaBridgeUi.dp(this@VitaBridgeMetricDetailActivity, 12) }

    /** Shows [date], never a day after today. */
    internal fun selectDate(date: LocalDate) {
        val day = minOf(date, LocalDate.now())
        if (day == selectedDate) return
        selectedDate = day
        reload(false)
    }

    /** Loads the selected day and range again; [forceRefresh] bypasses the cache. */
    internal fun reload(forceRefresh: Boolean) {
        dateLabel.text = if (selectedDate == LocalDate.now()) getString(R.string.vb_r2_tdy_today) else selectedDate.toString()
        rangeTabs.forEachIndexed { index, tab ->
            tab.setTextColor(getColor(if (index == range.ordinal) R.color.vb_teal_ink else R.color.vb_ink3))
        }
        loadJob?.cancel()
        val date = selectedDate
        val requested = range
        val current = rendered
        loadJob = lifecycleScope.launch {
            reloadMetricDetail(this@VitaBridgeMetricDetailActivity, date, requested, forceRefresh, this, null, current)
        }
    }

    internal fun showMessage(res: Int) {
        message.text = getString(res)
        message.visibility = View.VISIBLE
    }

    internal fun render(payload: MetricDetailPayload) {
        rendered = payload
        message.visibility = View.GONE
        title.text = payload.pageTitle
        val day = payload.dayDetail
        heroValue.text = day.heroValue + if (day.heroUnit.isNotEmpty()) " ${day.heroUnit}" else ""
        heroDetail.text = day.deltaText?.let { getString(R.string.vb_detail_delta, it) }.orEmpty()
        lamp.setLamp(day.lampKind, day.lampText, false)
        miniChart.chart = day.miniChart
        dayStats.text = day.stats.joinToString("   ") { "${it.label} ${it.value} ${it.unit}".trim() } +
            if (payload.sleepNaps.isNotEmpty()) "\n" + getString(R.string.vb_today_naps_sub, payload.sleepNaps.size, payload.sleepNaps.sumOf { it.durationMinutes }) else ""
        val summary = payload.periodSummary
        summaryTitle.text = "${summary.sectionTitle} · ${summary.spanLabel}"
        verdict.text = summary.verdictPrefix + summary.verdictHighlight + summary.verdictSuffix
        kpis.text = summary.kpis.joinToString("\n") { "${it.label}: ${it.value} ${it.unit}".trim() }
        strip.sortedRows = payload.rows.sortedBy { it.date }
        strip.range = payload.range
        strip.selectedDate = payload.selectedDate
        strip.invalidate()
        rowsTitle.text = payload.rowsSectionTitle
        rows.removeAllViews()
        for (row in payload.rows) {
            rows.addView(TextView(this).apply {
                text = "${row.datePrimary}  ${row.dateSecondary}    ${row.valueText} ${row.unitText}".trim()
                textSize = 14f
                setTextColor(getColor(if (row.goalState == RowGoalState.OK) R.color.vb_teal_ink else R.color.vb_ink))
                minHeight = VitaBridgeUi.dp(this@VitaBridgeMetricDetailActivity, 40)
                gravity = Gravity.CENTER_VERTICAL
                if (payload.range != MetricDetailRange.YEAR) setOnClickListener { selectDate(row.date) }
            })
        }
    }

    /**
     * Adds the live heart-rate card to the heart-rate detail when a connected device can measure
     * heart rate on demand.
     */
    internal fun ensureLiveHrCardAttached() {
        if (cardId != VitaBridgeTodayLayoutEngine.TodayCardId.HR || liveHrBinder?.stuckSuppressedDetector != null) return
        val device = GBApplication.app().deviceManagerInstance.devices.firstOrNull {
            (it.isInitialized || it.isConnected) &&
                it.deviceCoordinator.getRealtimeHeartRateMode(it) != RealtimeHeartRateMode.UNSUPPORTED
        } ?: return
        val binder = VitaBridgeLiveHrCardBinder(this, device)
        liveHrBinder = binder
        liveHrContainer.removeAllViews()
        liveHrContainer.addView(binder.period, cardParams())
    }

    companion object {
        internal val LOG: Logger = LoggerFactory.getLogger(VitaBridgeMetricDetailActivity::class.java)
        const val EXTRA_CARD_ID = "card_id"
        const val EXTRA_DATE = "date"

        /** Opens the detail of the Today card [cardId] on [date]. */
        fun createIntent(context: Context, cardId: VitaBridgeTodayLayoutEngine.TodayCardId, date: LocalDate): Intent =
            Intent(context, VitaBridgeMetricDetailActivity::class.java)
                .putExtra(EXTRA_CARD_ID, cardId.name)
                .putExtra(EXTRA_DATE, date.toString())
    }
}
