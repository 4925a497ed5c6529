/*
 * Picks the body-fat value to show next to the newest weight. It uses that entry's own body fat,
 * or else the first entry in the list that has one, and labels such a fallback with that entry's
 * short date. It also averages valid body fat over the seven days measured back from the newest
 * weight. Separately, it checks an entry against deletion tombstones stored in the default shared
 * preferences. resolve relies on the caller passing entries newest first.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context

import androidx.preference.PreferenceManager

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.roundToInt

import nodomain.freeyourgadget.gadgetbridge.util.BodyCompositionCalculator.BodyComposition
import nodomain.freeyourgadget.vitabridge.R

/**
 * 体脂率兜底：最新测量缺少体脂时，用最近一次有体脂的测量补齐，
 * 并以日期标签标明体脂来源。
 *
 * 输入是 [Entry] 列表与时区，输出是 [Summary]，所有日期格式化逻辑封装在内。
 */
object VitaBridgeBodyFatFallback {

    /** [resolve] 的输入：一次测量的时间、体重与体成分。 */
    data class Entry(
        val timestampMs: Long,
        val weightKg: Float,
        val composition: BodyComposition?,
    )

    /** 渲染侧需要的聚合结果。[resolve] 返回 null 表示无可用最新体重。 */
    data class Summary(
        val latestWeightKg: Float,
        val latestTimestampMs: Long,
        /** 解析后的 BodyComposition，优先用最新测量的；若其无体脂则用最近一次有体脂的并标 isBodyFatFallback=true。 */
        val effectiveComposition: BodyComposition?,
        val effectiveBodyFatPercent: Float?,
        val isBodyFatFallback: Boolean,
        val bodyFatSourceDateLabel: String?,
        /** 7 日窗口内有效体脂（>0）平均；窗口无记录则 null。 */
        val sevenDayAvgBodyFatPercent: Float?,
        val sevenDayValidCount: Int,
    )

    /**
     * Locale.US keeps the formatted month/day in ASCII digits whatever the device locale is.
     */
    private val SHORT_DATE_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd", Locale.US)

    /**
     * 删除墓碑的 key：秒级时间戳与 weight×10 四舍五入。
     */
    private fun tombstoneKey(timestampMs: Long, weightKg: Float): String {
        /**
         * Integer division truncates, so 1700000000999 ms and 1700000000000 ms share the second
         * 1700000000.
         */
        val sec = timestampMs / 1000L
        /**
         * Keeps tenths of a kilogram: 72.34 kg becomes 723 and 72.36 kg becomes 724. This gives a
         * key such as 1700000000:723.
         */
        val w10 = (weightKg * 10f).roundToInt()
        return "$sec:$w10"
    }

    /** 该 (timestampMs, weightKg) 是否被本地删除墓碑命中：须落在与墓碑相同秒、相同 0.1kg 区间。 */
    fun isDeleted(context: Context, timestampMs: Long, weightKg: Float): Boolean {
        // A missing set means nothing is deleted. A match needs both the truncated second and the
        // rounded tenth to equal a stored key.
        val tombstones = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            .getStringSet("vitabridge_deleted_weight_tombstones_v1", emptySet())
            ?: return false
        return tombstoneKey(timestampMs, weightKg) in tombstones
    }

    /**
     * 在已倒序（最新在前）的 [entries] 上解析出卡片需要渲染的数据。
     *
     * 1. 最新有体重 = `entries.firstOrNull { weightKg > 0 }`。
     * 2. 体脂优先取最新测量自身；自身体脂缺失则取 [entries] 中最近一次有体脂的并标 fallback。
     * 3. 7 日窗口：`[latest - 7×86400000, ∞)`。
     */
    fun resolve(
        entries: List<Entry>,
        zone: ZoneId,
        context: Context?,
    ): Summary? {
        // 第一个体重>0 的条目即最新有体重；找不到（全零 / 空列表）则返回 null。
        val latestWeightEntry = entries.firstOrNull { it.weightKg > 0f } ?: return null
        // A body fat of zero or below counts as missing, the same as a null composition.
        val currentBf = latestWeightEntry.composition
            ?.takeIf { it.bodyFatPercent > 0f }
            ?.bodyFatPercent

        // The scan restarts at the head of the list. An entry placed before the latest weighed one
        // (weight 0 but body fat set) can therefore be chosen.
        val fallbackEntry = if (currentBf == null) {
            entries.firstOrNull { (it.composition?.bodyFatPercent ?: 0f) > 0f }
        } else null

        val effectiveComposition = when {
            currentBf != null -> latestWeightEntry.composition
            fallbackEntry != null -> fallbackEntry.composition
            else -> null
        }
        val effectiveBfPct = effectiveComposition?.bodyFatPercent
        val isFallback = currentBf == null && fallbackEntry != null
        // A label exists only in the fallback case. Without a Context, a fixed Chinese prefix is
        // put before the date.
        val sourceDateLabel = if (!isFallback || fallbackEntry == null) null else {
            val shortDate = Instant.ofEpochMilli(fallbackEntry.timestampMs)
                .atZone(zone).toLocalDate().format(SHORT_DATE_FMT)
            context?.getString(R.string.vb_r2_dtl_fat_carried_date, shortDate) ?: "沿用 $shortDate"
        }

        // The window is anchored on the newest weighed entry, not on the clock. A latest timestamp
        // of 1,000,000,000 ms gives a start of 395,200,000 ms. There is no upper bound, so later
        // entries count too.
        val sevenDayWindowStart = latestWeightEntry.timestampMs - 7L * 86_400_000L
        val sevenDayValid = entries.filter {
            it.timestampMs >= sevenDayWindowStart &&
                (it.composition?.bodyFatPercent ?: 0f) > 0f
        }
        // average() of an empty list is NaN, and takeIf turns that into null. Values of 20.0 and
        // 22.0 average 21.0.
        val sevenDayAvg = sevenDayValid
            .mapNotNull { it.composition?.bodyFatPercent }
            .average()
            .takeIf { sevenDayValid.isNotEmpty() }
            ?.toFloat()

        // sevenDayValidCount always equals the number of values that went into the average.
        return Summary(
            latestWeightKg = latestWeightEntry.weightKg,
            latestTimestampMs = latestWeightEntry.timestampMs,
            effectiveComposition = effectiveComposition,
            effectiveBodyFatPercent = effectiveBfPct,
            isBodyFatFallback = isFallback,
            bodyFatSourceDateLabel = sourceDateLabel,
            sevenDayAvgBodyFatPercent = sevenDayAvg,
            sevenDayValidCount = sevenDayValid.size,
        )
    }
}
