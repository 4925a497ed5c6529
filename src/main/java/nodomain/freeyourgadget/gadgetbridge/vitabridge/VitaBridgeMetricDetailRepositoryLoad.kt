/*
 * Builds the payload for a metric detail screen: a summary, KPI cells, per-day or per-month
 * breakdown rows and the selected day's detail for one card over a week, 30-day or 12-month
 * window. The function reads devices and user goals, derives a cache key and returns a cached
 * payload unless a refresh is forced. Otherwise it computes the visible window, has the repository
 * fill a SportActivityFilterBinding holder with provider data, and derives every figure from that
 * holder. A shared generation counter, read and written under the cache lock, keeps results that
 * were loaded before a later forced refresh out of the cache.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Collections
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.databinding.SportActivityFilterBinding
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader.LocalSleep

/**
 * Runs entirely on Dispatchers.IO. Returns either a cached payload or a freshly built one, which
 * it stores in the shared cache when no forced refresh happened during the load.
 */
internal suspend fun loadMetricDetail(
    selectedDate: LocalDate,
    cardId: TodayCardId,
    range: MetricDetailRange,
    localeTag: String,
    localizedCtx: Context,
    forceRefresh: Boolean,
): MetricDetailPayload = withContext(Dispatchers.IO) {
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            // Selected dates in the future are treated as today, so the key and all windows never
            // extend past today.
            val selectedDateClamped = minOf(selectedDate, today)
            // Wrapped read-only so the loaders below cannot change the device list; the same list
            // feeds the fingerprint, the tracking flags and the provider load.
            val targetDevices = Collections.unmodifiableList(GBApplication.app().deviceManagerInstance.deviceList)
            val user = ActivityUser()
            // The key includes today, the locale and a fingerprint of the device address values
            // and user goals, so a day rollover, a language switch or a goal change misses older
            // entries.
            val cacheKey = VitaBridgeMetricDetailRepository.buildCacheKey(
                cardId,
                selectedDateClamped,
                range,
                today,
                localeTag,
                VitaBridgeMetricDetailRepository.buildTargetsFingerprint(
                    addresses = targetDevices.map { it.address },
                    stepsGoal = user.stepsGoal,
                    distanceGoalMeters = user.distanceGoalMeters,
                    activeTimeGoalMinutes = user.activeTimeGoalMinutes,
                    sleepGoalMinutes = user.sleepDurationGoal,
                    strideLengthCm = user.stepLengthCm,
                ),
            )

            val cache = VitaBridgeMetricDetailRepository.cache
            // The generation seen here decides later whether the result may still be cached.
            val startGeneration = synchronized(cache) {
                if (!forceRefresh) {
                    // A hit leaves the whole withContext block at once and skips every load below.
                    cache[cacheKey]?.let { return@withContext it }
                }
                if (forceRefresh) {
                    // Bumping the generation makes any load that started earlier skip its final
                    // cache write. This load reads the new value right after, so its own result
                    // can still be cached.
                    VitaBridgeMetricDetailRepository.generation += 1
                    cache.remove(cacheKey)
                }
                VitaBridgeMetricDetailRepository.generation
            }

            val clampedAnchor = minOf(selectedDateClamped, today)
            // For a 12-month view the window ends in the current month, unless the anchor lies
            // more than 11 months back. For example, an anchor 14 months ago makes that month the
            // last one, and the window runs from the first day 11 months before it to that month's
            // end, capped at today.
            val visibleRange: ClosedRange<LocalDate> = if (range == MetricDetailRange.YEAR) {
                var endMonth = YearMonth.from(today)
                if (YearMonth.from(clampedAnchor) < endMonth.minusMonths(11L)) {
                    endMonth = YearMonth.from(clampedAnchor)
                }
                endMonth.minusMonths(11L).atDay(1)..minOf(today, endMonth.atEndOfMonth())
            } else {
                val span = if (range == MetricDetailRange.WEEK) 6L else 29L
                // The window ends today unless the anchor is older than the span. With WEEK (span
                // 6), an anchor 3 days back gives today-6..today, and an anchor 10 days back gives
                // anchor-6..anchor.
                val end = if (clampedAnchor < today.minusDays(span)) clampedAnchor else today
                end.minusDays(span)..end
            }

            // Fetching starts early enough to cover both the visible window and a lookback before
            // the selected day: 6 days for HRV, 1 day otherwise. The day detail can therefore use
            // data outside the chart.
            val fetchStart = minOf(
                visibleRange.start,
                selectedDateClamped.minusDays(if (cardId == TodayCardId.HRV) 6L else 1L),
            )
            val bounds = VitaBridgeMetricDetailRepository.Bounds(
                fetchStart,
                visibleRange.endInclusive,
                selectedDateClamped,
                zone,
            )

            val defaultTargets = VitaBridgeMetricDetailRepository.Targets(
                user.stepsGoal,
                user.distanceGoalMeters / 1000f,
                user.activeTimeGoalMinutes,
                user.sleepDurationGoal,
                user.stepLengthCm,
                targetDevices.any { it.deviceCoordinator.supportsStepCounter(it) },
                targetDevices.any { it.deviceCoordinator.supportsSleepMeasurement(it) },
            )

            val upstream = SportActivityFilterBinding()
            // The provider is only queried when at least one device exists and the card has an
            // upstream route. Otherwise the holder stays as constructed.
            if (targetDevices.isNotEmpty() && VitaBridgeMetricDetailRepository.upstreamRouteFor(cardId) != null) {
                try {
                    VitaBridgeMetricDetailRepository.loadProviderData(cardId, targetDevices, bounds, defaultTargets, upstream)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    VitaBridgeMetricDetailRepository.log.warn("Unable to load metric detail provider for {}", cardId, e)
                }
            }

            @Suppress("UNCHECKED_CAST")
            if (cardId == TodayCardId.HR &&
                (upstream.filterKindLayout as List<VitaBridgeMetricDetailRepository.Reading>).isNotEmpty()
            ) {
                val readings = upstream.filterKindLayout as List<VitaBridgeMetricDetailRepository.Reading>
                // For the HR card with readings present, filterTo is replaced by the estimator's
                // result. The estimator gets the current filterTo value, a lambda that loads
                // resting heart rate on demand, and the raw reading values.
                upstream.filterTo = VitaBridgeRestingHrEstimator.resolve(
                    upstream.filterTo as Int?,
                    { VitaBridgeMetricDetailRepository.loadRestingHeartRate(localizedCtx, bounds) },
                    readings.map { it.value },
                )
            }

            val sleepNaps = if (cardId == TodayCardId.SLEEP) {
                // Naps are loaded only for the sleep card, over a range derived from bounds and
                // the mode returned by BcdUtil.getMode().
                val sleepRange = VitaBridgeMetricDetailRepository.sleepRange(bounds, selectedDateClamped, BcdUtil.getMode())
                VitaBridgeMetricDetailRepository.loadSleepNaps(localizedCtx, sleepRange, upstream.filterDevice as LocalSleep)
            } else {
                emptyList()
            }

            // Daily rows, newest first, from the end of the visible range back to its start.
            val goal = defaultTargets.forCard(cardId)
            // WEEK yields 7 rows and MONTH yields 30. YEAR yields one row per day from the first
            // of the start month through the end date. Days without data keep a null value.
            val dayRows = generateSequence(visibleRange.endInclusive) { it.minusDays(1L) }
                .takeWhile { it >= visibleRange.start }
                .map { date -> VitaBridgeMetricDetailRepository.rowValue(cardId, defaultTargets, upstream, goal, date) }
                .toList()
            val values = dayRows.mapNotNull { it.value }
            // Stays null for cards without a goal. Later code uses that null to choose "recorded"
            // wording over "goal met" wording.
            val goalMetDays: Int? = if (goal != null) dayRows.count { it.state == RowGoalState.OK } else null

            @Suppress("UNCHECKED_CAST")
            val dayRanges = upstream.filterDeviceLayout as Map<LocalDate, IntRange>
            // Uses only the per-day ranges for days inside the visible window. rangeMin is the
            // lowest range start and rangeMax the highest range end across those days.
            val hrRanges = dayRows.mapNotNull { dayRanges[it.date] }
            val dayCount = dayRows.size
            val rangeMin = hrRanges.minOfOrNull { it.first }?.toFloat()
            val rangeMax = hrRanges.maxOfOrNull { it.last }?.toFloat()

            val (summaryTitle, spanLabel) = when (range) {
                MetricDetailRange.WEEK -> Pair(
                    localizedCtx.getString(R.string.vb_r2_dtl_summary_week) ?: "\u672c\u5468\u6c47\u603b",
                    localizedCtx.getString(R.string.vb_r2_dtl_span_7d) ?: "\u8fd1 7 \u5929",
                )
                MetricDetailRange.YEAR -> Pair(
                    localizedCtx.getString(R.string.vb_r2_dtl_summary_year) ?: "\u5168\u5e74\u6c47\u603b",
                    localizedCtx.getString(R.string.vb_r2_dtl_span_12m) ?: "\u8fd1 12 \u4e2a\u6708",
                )
                else -> Pair(
                    localizedCtx.getString(R.string.vb_r2_dtl_summary_month) ?: "\u672c\u6708\u6c47\u603b",
                    localizedCtx.getString(R.string.vb_r2_dtl_span_30d) ?: "\u8fd1 30 \u5929",
                )
            }

            val average = values.takeIf { it.isNotEmpty() }?.average()?.toFloat()
            // The numerator is goal-met days when a goal exists, otherwise the days with any
            // value. For example, 5 met days in a week shows "5 / 7".
            val countedDays = goalMetDays ?: values.size
            val countLabel = if (goalMetDays == null) {
                localizedCtx.getString(R.string.vb_r2_dtl_kpi_recorded) ?: "\u8bb0\u5f55"
            } else {
                localizedCtx.getString(R.string.vb_r2_dtl_kpi_goal_met) ?: "\u8fbe\u6807"
            }
            val countCell = MetricKpiCell(
                countLabel,
                "$countedDays / $dayCount",
                localizedCtx.getString(R.string.vb_r2_dtl_unit_days) ?: "\u5929",
            )
            val dailyAvgLabel = localizedCtx.getString(R.string.vb_r2_dtl_kpi_daily_avg) ?: "\u65e5\u5747"

            // When the value is null, the cell shows "--" with an empty unit, so a missing metric
            // never shows a unit.
            fun cell(label: String, value: Float?): MetricKpiCell = MetricKpiCell(
                label,
                if (value != null) VitaBridgeUiHelpers.formatMetric(cardId, value) else "--",
                if (value != null) VitaBridgeUiHelpers.metricUnit(cardId, localizedCtx) else "",
            )

            // Cards with ordinals 2, 4, 5 and 6 are summed over the period instead of averaged.
            val kpis = if (cardId.ordinal != 2 && cardId.ordinal != 4 && cardId.ordinal != 5 && cardId.ordinal != 6) {
                // GOALS takes its extremes from the daily values. Other averaged cards use the
                // lowest and highest per-day ranges, which stay null when the holder has no
                // ranges.
                val low = if (cardId == TodayCardId.GOALS) values.minOrNull() else rangeMin
                val high = if (cardId == TodayCardId.GOALS) values.maxOrNull() else rangeMax
                val highestLabel = localizedCtx.getString(R.string.vb_r2_dtl_kpi_highest) ?: "\u6700\u9ad8"
                val lowestLabel = localizedCtx.getString(R.string.vb_r2_dtl_kpi_lowest) ?: "\u6700\u4f4e"
                listOf(
                    cell(dailyAvgLabel, average),
                    cell(highestLabel, high),
                    cell(lowestLabel, low),
                    countCell,
                )
            } else {
                val total = values.takeIf { it.isNotEmpty() }?.sum()
                val totalLabel = localizedCtx.getString(R.string.vb_r2_dtl_kpi_total) ?: "\u5408\u8ba1"
                // Sleep totals are rounded to whole units and shown as a duration instead of the
                // card's plain number format.
                val totalCell = if (cardId == TodayCardId.SLEEP && total != null) {
                    MetricKpiCell(
                        totalLabel,
                        VitaBridgeUiHelpers.formatSleepTotalDuration(localizedCtx, total.roundToInt()),
                        "",
                    )
                } else {
                    cell(totalLabel, total)
                }
                val peakLabel = if (cardId == TodayCardId.SLEEP) {
                    localizedCtx.getString(R.string.vb_r2_dtl_kpi_longest_night) ?: "\u6700\u957f\u4e00\u591c"
                } else {
                    localizedCtx.getString(R.string.vb_r2_dtl_kpi_peak) ?: "\u5cf0\u503c"
                }
                listOf(
                    totalCell,
                    cell(dailyAvgLabel, average),
                    cell(peakLabel, values.maxOrNull()),
                    countCell,
                )
            }

            // Rounded to the nearest percent; for example, 5 of 7 days gives 500 / 7 ≈ 71.4, which
            // becomes 71.
            val percent = if (dayCount > 0) (countedDays * 100f / dayCount).roundToInt() else 0
            val (verdictPrefix, verdictValue, verdictSuffix) = if (values.isEmpty()) {
                Triple("", localizedCtx.getString(R.string.vb_r2_dtl_no_data) ?: "\u6682\u65e0\u8bb0\u5f55", "")
            } else {
                // The count is formatted as a NUL marker so it can be split out and styled separately.
                val verdict = localizedCtx.getString(
                    if (goalMetDays == null) R.string.vb_r2_dtl_verdict_recorded else R.string.vb_r2_dtl_verdict_goal_met,
                    "\u0000",
                    percent,
                )
                // The text before and after the marker becomes the prefix and suffix, and
                // countedDays fills the middle. A translation without the marker is shown whole as
                // the value.
                val marker = verdict.indexOf("\u0000")
                if (marker >= 0) {
                    Triple(verdict.substring(0, marker), countedDays.toString(), verdict.substring(marker + 1))
                } else {
                    Triple("", verdict, "")
                }
            }
            val summary = MetricPeriodSummary(summaryTitle, spanLabel, kpis, verdictPrefix, verdictValue, verdictSuffix)

            val yearly = range == MetricDetailRange.YEAR
            val rows = if (yearly) {
                // groupBy keeps first-seen order, so months appear newest first, like the daily
                // rows. Each month is averaged or summed using the same ordinal rule as the KPIs.
                dayRows.groupBy { YearMonth.from(it.date) }.values.map { monthRows ->
                    val recorded = monthRows.filter { it.value != null }
                    val monthValues = recorded.mapNotNull { it.value }
                    val aggregate = if (monthValues.isEmpty()) {
                        null
                    } else if (cardId.ordinal != 2 && cardId.ordinal != 4 && cardId.ordinal != 5 && cardId.ordinal != 6) {
                        monthValues.average().toFloat()
                    } else {
                        monthValues.sum()
                    }
                    val state = if (goal != null && recorded.isNotEmpty()) {
                        // A month counts as met only when every recorded day in it is OK. A single
                        // miss marks it WARN, and months with no goal or no recorded days get
                        // NONE.
                        if (recorded.all { it.state == RowGoalState.OK }) RowGoalState.OK else RowGoalState.WARN
                    } else {
                        RowGoalState.NONE
                    }
                    // Each month row carries its newest recorded date, or its newest calendar date
                    // if nothing was recorded. Labels later read only the month and year.
                    val date = recorded.firstOrNull()?.date ?: monthRows.first().date
                    VitaBridgeMetricDetailRepository.RowValue(date, aggregate, state)
                }
            } else {
                dayRows
            }

            val chartValues = rows.mapNotNull { it.value }
            // Averaged cards other than GOALS start the scale at their lowest value, so bars show
            // variation. Summed cards and GOALS start at zero, and GOALS is fixed at 0..100.
            val chartMin = if (cardId.ordinal != 2 && cardId.ordinal != 4 && cardId.ordinal != 5 && cardId.ordinal != 6 &&
                cardId != TodayCardId.GOALS
            ) {
                chartValues.minOrNull() ?: 0f
            } else {
                0f
            }
            val chartMax = if (cardId == TodayCardId.GOALS) 100f else chartValues.maxOrNull() ?: 0f
            val unit = VitaBridgeUiHelpers.metricUnit(cardId, localizedCtx)

            val locale = localizedCtx.resources?.configuration?.locales?.get(0)
            // Non-Chinese locales get Monday-first short names from java.time. A Chinese or
            // missing locale falls back to the repository list, which is indexed the same way and
            // therefore needs seven Monday-first entries.
            val weekdayLabels = if (locale != null && locale.language != "zh") {
                DayOfWeek.entries.map { it.getDisplayName(TextStyle.SHORT, locale) }
            } else {
                VitaBridgeMetricDetailRepository.weekdays
            }

            val dailyRows = rows.map { row ->
                val date = row.date
                val value = row.value
                val valueText = if (value == null) {
                    "--"
                } else if (yearly && cardId == TodayCardId.SLEEP) {
                    VitaBridgeUiHelpers.formatSleepTotalDuration(localizedCtx, value.roundToInt())
                } else {
                    VitaBridgeUiHelpers.formatMetric(cardId, value)
                }
                val dateLabel = if (yearly) {
                    val monthValue = date.monthValue
                    val rowLocale = localizedCtx.resources.configuration.locales[0]
                    if (rowLocale.language == "zh") {
                        "$monthValue\u6708"
                    } else {
                        Month.of(monthValue).getDisplayName(TextStyle.SHORT, rowLocale)
                    }
                } else {
                    "${date.monthValue}/${date.dayOfMonth}"
                }
                // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 gives a
                // 0-based index into the label list.
                val subLabel = if (yearly) date.year.toString() else weekdayLabels[date.dayOfWeek.value - 1]
                val unitText = (if (value != null) unit else null) ?: ""
                val raw = value ?: 0f
                // Bar length relative to the chart range, with a minimum visible length.
                val fraction = if (raw.isFinite() && raw > 0f) {
                    // With chartMin 50 and chartMax 90, a value of 70 gives 0.5 and a value of 50
                    // is raised to the 0.06 floor. Equal bounds, as when every value matches, give
                    // 0.5. Null, zero, negative or non-finite values give 0.
                    if (chartMax <= chartMin) 0.5f else ((raw - chartMin) / (chartMax - chartMin)).coerceIn(0.06f, 1f)
                } else {
                    0f
                }
                // The bar color is chosen by the card's ordinal position, with teal for every
                // ordinal not listed.
                val color = when (cardId.ordinal) {
                    1 -> R.color.vb_coral
                    2, 8 -> R.color.vb_sky
                    3, 7 -> R.color.vb_leaf
                    5 -> R.color.vb_distance
                    6 -> R.color.vb_violet
                    else -> R.color.vb_teal
                }
                MetricDailyRow(date, dateLabel, subLabel, valueText, unitText, fraction, row.state, color, value != null)
            }

            val route = VitaBridgeMetricDetailRepository.upstreamRouteFor(cardId)
            // The average of the daily values is passed to buildDay for the selected day's detail,
            // and is null when no day has data.
            val dayAverage = values.takeIf { it.isNotEmpty() }?.average()?.toFloat()
            val breakdownTitle = localizedCtx.getString(
                if (yearly) R.string.vb_r2_dtl_monthly_breakdown else R.string.vb_r2_dtl_daily_breakdown,
            )
            val cardLabel = VitaBridgeMetricDetailRepository.label(cardId, localizedCtx)
            val pageTitle = localizedCtx.getString(R.string.vb_r2_dtl_page_title_fmt, cardLabel)
                ?: cardLabel + "\u8be6\u60c5"
            val day = bounds.day
            val dayDetail = VitaBridgeMetricDetailRepository.buildDay(cardId, bounds, upstream, defaultTargets, dayAverage, localizedCtx)

            val payload = MetricDetailPayload(
                cardId,
                pageTitle,
                day,
                range,
                dayDetail,
                summary,
                breakdownTitle,
                ArrayList(dailyRows),
                route?.first,
                route?.second ?: 0,
                sleepNaps,
            )
            // The payload is written only if no forced refresh raised the generation since this
            // load began. Once more than 24 entries exist, the first key in the map's iteration
            // order is evicted.
            synchronized(cache) {
                // Skip caching when a forced refresh happened while loading.
                if (VitaBridgeMetricDetailRepository.generation == startGeneration) {
                    cache[cacheKey] = payload
                    if (cache.size > 24) {
                        cache.remove(cache.keys.first())
                    }
                }
            }
            // The fresh payload is returned whether or not it was cached.
            payload
}
