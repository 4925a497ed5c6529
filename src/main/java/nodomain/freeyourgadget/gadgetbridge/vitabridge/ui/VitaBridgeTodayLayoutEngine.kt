/*
 * Works out which cards the TODAY screen shows and in what order, from a selection string that is
 * either "plan:<id>" or a preset value. It also edits a list of at most five saved plans without
 * changing it in place. Each edit function returns the new selection string paired with a new plan
 * list. Every path that builds a layout or a plan goes through normalizeOrder, so each order lists
 * every card exactly once.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import java.util.Locale

import kotlin.math.roundToInt

import nodomain.freeyourgadget.vitabridge.R

/**
 * TODAY 卡片方案 Tab（≤5）+ 当前方案的排序/开关。
 */
object VitaBridgeTodayLayoutEngine {

    /**
     * The Today cards. The metric detail code picks units, colours and sums by ordinal (1 HR,
     * 2 SLEEP, 3 HRV, 4 STEPS, 5 DISTANCE, 6 ACTIVE_TIME, 8 SPO2 and 9 GOALS in percent), so the
     * order is fixed.
     */
    enum class TodayCardId {
        KCAL, HR, SLEEP, HRV, STEPS, DISTANCE, ACTIVE_TIME, STRESS, SPO2, GOALS, WEIGHT, WORKOUT
    }

    /** The built-in layouts; [enabled] is both their order and the cards they show. */
    enum class TodayPreset(val enabled: List<TodayCardId>) {
        GYM(listOf(TodayCardId.GOALS, TodayCardId.WEIGHT, TodayCardId.WORKOUT, TodayCardId.KCAL, TodayCardId.HR, TodayCardId.SLEEP, TodayCardId.STEPS)),
        WALKER(listOf(TodayCardId.GOALS, TodayCardId.STEPS, TodayCardId.DISTANCE, TodayCardId.ACTIVE_TIME, TodayCardId.KCAL, TodayCardId.HR, TodayCardId.SLEEP, TodayCardId.WEIGHT)),
        RECOVERY(listOf(TodayCardId.SLEEP, TodayCardId.HRV, TodayCardId.HR, TodayCardId.STRESS, TodayCardId.SPO2, TodayCardId.STEPS)),
    }

    data class SavedTodayPlan(val id: String, val name: String, val order: List<TodayCardId>, val enabled: Set<TodayCardId>)

    data class CardLayout(val order: List<TodayCardId>, val enabled: Set<TodayCardId>)

    val defaultPlanNames = listOf("我的方案", "方案二", "方案三", "方案四", "方案五")

    /** 状态评价词。 */
    private val statusWords = listOf("良好", "优秀", "偏低", "偏高", "正常", "异常", "糟糕", "健康", "一般", "差")

    fun defaultPlanNames(ctx: android.content.Context?): List<String> = ctx?.let {
        listOf(
            it.getString(R.string.vb_r2_tdy_plan_default_1),
            it.getString(R.string.vb_r2_tdy_plan_default_2),
            it.getString(R.string.vb_r2_tdy_plan_default_3),
            it.getString(R.string.vb_r2_tdy_plan_default_4),
            it.getString(R.string.vb_r2_tdy_plan_default_5),
        )
    } ?: defaultPlanNames

    /**
     * A saved plan whose id matches the selection comes first. Otherwise the selection is read as
     * a preset value, and an unknown value uses the fallback. The preset's list then serves as
     * both the order and the enabled set.
     */
    fun resolveCardLayout(
        selection: String,
        plans: List<SavedTodayPlan>,
        fallback: TodayPreset = TodayPreset.WALKER,
    ): CardLayout {
        val plan = activePlan(selection, plans)
        if (plan != null) return CardLayout(normalizeOrder(plan.order), plan.enabled)
        val preset = presetFromPrefValue(selection) ?: fallback
        val ids = preset.enabled
        return CardLayout(normalizeOrder(ids), ids.toSet())
    }

    /**
     * Only the exact form "plan:" plus the id matches, so a preset value such as "gym" never
     * selects a plan.
     */
    fun activePlan(selection: String, plans: List<SavedTodayPlan>): SavedTodayPlan? =
        plans.firstOrNull { selection == "plan:${it.id}" }

    /** 无当前方案时先尝试另存为新方案；方案已满时改写最后一个方案。 */
    fun applyUserEdit(
        selection: String,
        plans: List<SavedTodayPlan>,
        order: List<TodayCardId>,
        enabled: Set<TodayCardId>,
        ctx: Context? = null,
    ): Pair<String, List<SavedTodayPlan>> {
        // With an empty list the save below always succeeds, so plans.last() is reached only when
        // five plans already exist and none is selected.
        val active = activePlan(selection, plans)
        if (active == null) {
            saveAsNewPlan(nextDefaultName(ctx, plans), plans, order, enabled)?.let { return it }
        }
        val target = active ?: plans.last()
        val updated = target.copy(order = normalizeOrder(order), enabled = enabled.toSet())
        val nextSelection = "plan:${updated.id}"
        val nextPlans = plans.map { if (it.id == updated.id) updated else it }
        return nextSelection to nextPlans
    }

    fun saveAsNewPlan(
        name: String,
        plans: List<SavedTodayPlan>,
        order: List<TodayCardId>,
        enabled: Set<TodayCardId>,
    ): Pair<String, List<SavedTodayPlan>>? {
        if (plans.size >= 5) return null
        // Takes the lowest free slot: with plan_1 and plan_3 present, the new plan gets plan_2.
        val id = (1..5).map { "plan_$it" }.first { candidate -> plans.none { it.id == candidate } }
        val plan = SavedTodayPlan(id, name, normalizeOrder(order), enabled.toSet())
        return "plan:$id" to (plans + plan)
    }

    /**
     * Removes a plan. When it was the selected one, the selection moves to the first remaining
     * plan, or to the WALKER preset when none remains.
     */
    fun deletePlan(id: String, selection: String, plans: List<SavedTodayPlan>): Pair<String, List<SavedTodayPlan>> {
        val remaining = plans.filter { it.id != id }
        val next = if (remaining.size != plans.size && selection == "plan:$id") {
            remaining.firstOrNull()?.let { "plan:${it.id}" } ?: prefValue(TodayPreset.WALKER)
        } else {
            selection
        }
        return next to remaining
    }

    /** Card ids from their stored names; unknown names are skipped. */
    fun toCardIds(names: List<String>): List<TodayCardId> =
        names.mapNotNull { name -> TodayCardId.entries.firstOrNull { it.name == name } }

    fun renamePlan(id: String, name: String, plans: List<SavedTodayPlan>): List<SavedTodayPlan> =
        plans.map { if (it.id == id) it.copy(name = name) else it }

    fun presetFromPrefValue(raw: String?): TodayPreset? = when (raw) {
        "gym" -> TodayPreset.GYM
        "walker" -> TodayPreset.WALKER
        "recovery" -> TodayPreset.RECOVERY
        else -> null
    }

    fun prefValue(preset: TodayPreset): String = when (preset) {
        TodayPreset.GYM -> "gym"
        TodayPreset.WALKER -> "walker"
        TodayPreset.RECOVERY -> "recovery"
    }

    fun nextDefaultName(ctx: android.content.Context?, plans: List<SavedTodayPlan>): String {
        // Rotates the default names by the plan count and takes the first unused one. With two
        // plans the search starts at the third name and wraps around. If every name is taken, the
        // last name is returned.
        var offset = plans.size
        val names = defaultPlanNames(ctx)
        val rotated = names.drop(offset) + names.take(offset)
        return rotated.firstOrNull { candidate ->
            plans.none { plan -> plan.name == candidate }
        } ?: names.last()
    }

    /**
     * The set keeps first occurrences in insertion order, so order [B] with entries [A, B, C]
     * gives [B, A, C].
     */
    fun normalizeOrder(order: List<TodayCardId>): List<TodayCardId> =
        (order + TodayCardId.entries).toSet().toList()

    sealed class TodayRow {
        data class Pair(val left: TodayCardId, val right: TodayCardId) : TodayRow()
        data class Wide(val id: TodayCardId) : TodayRow()
    }

    /** 紧凑数字（千分位）。 */
    fun formatCount(value: Int): String = String.format(Locale.US, "%,d", value)

    /** 一位小数。 */
    fun formatDecimal(value: Float): String = String.format(Locale.US, "%.1f", value)

    /** 带单位的有符号小数（+2.3kg / −1.4kg / 0.0kg） */
    fun formatSignedDecimal(unit: String, value: Float): String {
        val sign = when {
            value > 0f -> "+"
            // Negative values get a typographic minus before the absolute value, so -1.44 with
            // "kg" gives "−1.4kg".
            value < 0f -> "−"
            else -> ""
        }
        return "$sign${String.format(Locale.US, "%.1f", kotlin.math.abs(value))}$unit"
    }

    fun formatPercentFraction(value: Float): String {
        // Treats the input as a fraction, so 0.456 becomes "46%".
        val pct = (value * 100f).roundToInt()
        return "$pct%"
    }
}
