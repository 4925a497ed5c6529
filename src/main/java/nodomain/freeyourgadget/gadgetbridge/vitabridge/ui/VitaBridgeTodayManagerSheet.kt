/*
 * Builds a bottom sheet where the user picks the Today screen's card layout from fixed presets or
 * saved plans, then reorders cards and shows or hides them. The Sheet reads the stored selection
 * and plan list from VitaBridgePrefs once. Choosing a preset or plan is saved at once. Reorders
 * and toggles stay only in the MetricAdapter until finishEditing compares them with the stored
 * layout. It then writes them into the active plan, a new plan, or a replaced plan. Drags start
 * from a row's handle through ItemTouchHelper, accessibility move actions go through the same
 * adapter.move, and onChanged runs after every saved change.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.SavedTodayPlan
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeTodayManagerSheet {

    /**
     * Literal labels keyed by preset, read by selectionLabel as the fallback after the resource
     * lookup.
     */
    val presetLabels = linkedMapOf(
        VitaBridgeTodayLayoutEngine.TodayPreset.GYM to "健身 · 体成分",
        VitaBridgeTodayLayoutEngine.TodayPreset.WALKER to "日常散步党",
        VitaBridgeTodayLayoutEngine.TodayPreset.RECOVERY to "睡眠 · 恢复"
    )

    /**
     * Its insertion order (GYM, WALKER, RECOVERY) is the left-to-right order of the preset buttons
     * built in Sheet's init.
     */
    val presetLabelResIds = linkedMapOf(
        VitaBridgeTodayLayoutEngine.TodayPreset.GYM to R.string.vb_r2_tdy_preset_gym,
        VitaBridgeTodayLayoutEngine.TodayPreset.WALKER to R.string.vb_r2_tdy_preset_walker,
        VitaBridgeTodayLayoutEngine.TodayPreset.RECOVERY to R.string.vb_r2_tdy_preset_recovery
    )

    /**
     * size goes to TextView.textSize, so it is in sp, and color is a color resource id resolved
     * through the context, not a packed ARGB value.
     */
    fun label(context: Context, text: String, size: Float, color: Int, bold: Boolean): TextView =
        TextView(context).apply {
            this.text = text
            textSize = size
            setTextColor(context.getColor(color))
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    /**
     * A saved plan whose value matches wins with its own name. Otherwise the value is parsed as a
     * preset, and anything that does not parse is shown as WALKER.
     */
    fun selectionLabel(selection: String, plans: List<SavedTodayPlan>, context: Context): String {
        VitaBridgeTodayLayoutEngine.activePlan(selection, plans)?.name?.let { return it }
        val preset = VitaBridgeTodayLayoutEngine.presetFromPrefValue(selection)
            ?: VitaBridgeTodayLayoutEngine.TodayPreset.WALKER
        return context.getString(presetLabelResIds.getValue(preset)) ?: presetLabels.getValue(preset)
    }

    /**
     * Builds a fresh Sheet on each call, so every opening re-reads the stored layout. A null
     * availableIds means no card gets the no-data suffix.
     */
    fun show(
        context: Context,
        availableIds: Set<TodayCardId>? = null,
        onChanged: (() -> Unit)? = null
    ) {
        Sheet(context, availableIds, onChanged).show()
    }

    /**
     * Each row holds a weighted text column, the switch, and a 44dp drag handle. All its views
     * are built once here and filled by onBindViewHolder.
     */
    class MetricHolder(
        context: Context,
        onStartDrag: (RecyclerView.ViewHolder) -> Unit,
        onAccessibleMove: (Int, Int) -> Boolean
    ) : RecyclerView.ViewHolder(
        LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = RecyclerView.LayoutParams(-1, WRAP_CONTENT)
        setPadding(
            dp(context, 14), dp(context, 4),
            dp(context, 6), dp(context, 4)
        )
        setBackgroundColor(context.getColor(R.color.vb_sheet))
        /**
         * Lets a screen reader focus the row as one unit, which also carries the move actions
         * added below.
         */
        ViewCompat.setScreenReaderFocusable(this, true)
    }
    ) {
        val title = label(context, "", 13.5f, R.color.vb_ink, true)
        val description = label(context, "", 12f, R.color.vb_ink2, false)
        val toggle = SwitchCompat(ContextThemeWrapper(context, R.style.ThemeOverlay_VitaBridge_SlimSwitch), null)
        var bindingSwitch = false
        var metricName = ""

        init {
            val row = itemView as LinearLayout
            row.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    0, dp(context, 5),
                    dp(context, 8), dp(context, 5)
                )
                addView(title)
                description.setPadding(0, dp(context, 2), 0, 0)
                addView(description)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Gives the slim switch a 48dp touch height.
            toggle.minHeight = dp(context, 48)
            row.addView(toggle)
            row.addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_vb_drag_handle)
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.vb_ink2))
                scaleType = ImageView.ScaleType.CENTER
                contentDescription = context.getString(R.string.vb_r2_tdy_mgr_drag_handle)
                isClickable = true
                isFocusable = true
                // A touch down on the handle starts the drag at once. Returning false leaves
                // the event to the view's own handling.
                setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        onStartDrag(this@MetricHolder)
                    }
                    false
                }
            }, LinearLayout.LayoutParams(
                dp(context, 44),
                dp(context, 44)
            ))
            // The target is computed from the row's current position each time. Out-of-range
            // targets are rejected by adapter.move, and a detached row gives count 0, so "move
            // to bottom" asks for -1.
            fun addAction(label: String, target: (Int, Int) -> Int) {
                ViewCompat.addAccessibilityAction(row, label) { _, _ ->
                    val position = bindingAdapterPosition
                    position != RecyclerView.NO_POSITION &&
                        onAccessibleMove(position, target(position, bindingAdapter?.itemCount ?: 0))
                }
            }
            addAction(context.getString(R.string.vb_r2_tdy_mgr_move_up)) { position, _ -> position - 1 }
            addAction(context.getString(R.string.vb_r2_tdy_mgr_move_down)) { position, _ -> position + 1 }
            addAction(context.getString(R.string.vb_r2_tdy_mgr_move_top)) { _, _ -> 0 }
            addAction(context.getString(R.string.vb_r2_tdy_mgr_move_bottom)) { _, count -> count - 1 }
        }
    }

    /**
     * One sheet session. layout holds the stored state, while adapter.order and adapter.enabled
     * hold the working copy that hasUnsavedChanges compares against it.
     */
    internal class Sheet(
        private val context: Context,
        availableIds: Set<TodayCardId>?,
        internal val onChanged: (() -> Unit)?
    ) {
        internal val prefs = VitaBridgePrefs(context)
        private val sheet: VitaBridgeBottomSheet.SheetHandle
        /**
         * Set when a cancel attempt opens the save prompt. A later cancel then returns false from
         * handleCancelAttempt and is allowed through instead of prompting again.
         */
        private var unsavedPromptShowing = false
        private val list = RecyclerView(context)
        /**
         * The adapter reaches the list through a provider only for haptic feedback, and
         * accessibility move actions come back through moveAccessibly into adapter.move.
         */
        private val adapter = MetricAdapter(availableIds, ::moveAccessibly, { list })
        /**
         * The callback holds this Sheet to reach adapter and dialog. Drags are started by hand
         * through adapter.startDrag, which init wires to this helper.
         */
        private val itemTouchHelper = ItemTouchHelper(MetricDragCallback(this))
        private val planSection = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        private val planScroll = HorizontalScrollView(context).apply {
            clipChildren = true; clipToPadding = true
            isHorizontalScrollBarEnabled = false
        }
        private val planRow = LinearLayout(context).apply {
            clipChildren = true; clipToPadding = true
            setPadding(
                dp(context, 4), dp(context, 2),
                dp(context, 4), dp(context, 2)
            )
        }
        /**
         * Keys are selection values of the form "plan:<id>", in plan order. renderPlanControls
         * also uses the keys to tell whether the current selection is a plan.
         */
        private val planButtons = linkedMapOf<String, FrameLayout>()
        /**
         * Filled once in init with one entry per preset and afterwards only restyled, never
         * rebuilt.
         */
        private val presetButtons = linkedMapOf<String, FrameLayout>()
        /**
         * The (id, name) pairs last drawn into planRow. Chips are rebuilt only when this list
         * differs, so tone-only updates keep the existing views.
         */
        private var shownPlans: List<Pair<String, String>> = emptyList()

        /**
         * A pair of (selection, plans) that is replaced as a whole and never mutated, so selection
         * and plans always describe the same stored state.
         */
        internal var layout = prefs.readTodayLayout()
        internal val selection: String get() = layout.first
        internal val plans: List<SavedTodayPlan> get() = layout.second
        private val dialog: BottomSheetDialog get() = sheet.dialog

        /**
         * The sheet has to exist before sections go into its body. showSelection runs last, so the
         * adapter and plan chips start from the stored layout.
         */
        init {
            sheet = VitaBridgeBottomSheet.create(
                context,
                title = context.getString(R.string.vb_r2_tdy_mgr_title),
                subtitle = context.getString(R.string.vb_r2_tdy_mgr_subtitle),
                primaryAction = VitaBridgeButtons.rowCapsule(
                    context, context.getString(R.string.vb_r2_tdy_done),
                    VitaBridgeButtons.Tone.PRIMARY,
                    onClick = ::finishEditing
                ),
                onCancelAttempt = ::handleCancelAttempt
            )
            planSection.addView(sectionLabel(
                context.getString(R.string.vb_r2_tdy_mgr_my_plans),
                context.getString(R.string.vb_r2_tdy_mgr_plan_hint)
            ))
            planScroll.addView(planRow)
            planSection.addView(planScroll)
            sheet.body.addView(planSection)

            sheet.body.addView(sectionLabel(context.getString(R.string.vb_r2_tdy_mgr_presets), null))
            val segControl = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(context, 12)
                }
            }
            // One equal-weight button per preset, with a 6dp gap before each one after the first.
            // Tapping one calls select, which reloads the list from storage and so drops unsaved
            // list edits.
            presetLabelResIds.entries.forEachIndexed { index, (preset, presetLabelResId) ->
                val value = VitaBridgeTodayLayoutEngine.prefValue(preset)
                val button = VitaBridgeButtons.rowCapsule(
                    context, segControl.context.getString(presetLabelResId),
                    VitaBridgeButtons.Tone.SECONDARY, onClick = {
                        select(value)
                    })
                presetButtons[value] = button
                segControl.addView(button, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    if (index > 0) marginStart = dp(context, 6)
                })
            }
            sheet.body.addView(segControl)

            // A 1dp square filled with the hairline color, stretched by DividerItemDecoration into
            // the line between rows.
            val hairline = GradientDrawable().apply {
                setColor(context.getColor(R.color.vb_hair))
                setSize(dp(context, 1), dp(context, 1))
            }
            list.layoutManager = LinearLayoutManager(context)
            list.adapter = adapter
            list.clipChildren = true
            list.clipToPadding = true
            list.overScrollMode = View.OVER_SCROLL_NEVER
            (list.itemAnimator as? DefaultItemAnimator)?.run {
                supportsChangeAnimations = false
            }
            list.addItemDecoration(DividerItemDecoration(list.context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(hairline)
            })
            itemTouchHelper.attachToRecyclerView(list)
            // Rows start drags only through their handle's touch listener, because
            // MetricDragCallback turns off long-press dragging.
            adapter.startDrag = { holder: RecyclerView.ViewHolder ->
                itemTouchHelper.startDrag(holder)
            }
            // At most half the screen; otherwise the screen minus 250dp, but never below 64dp.
            val screenHeight = context.resources.displayMetrics.heightPixels
            // Example with heightPixels 2000 and 2 px per dp: 2000 - 500 = 1500, which is above
            // the 128 floor and then capped to 1000. The cap is applied last, so on a 200px screen
            // the result is 100, below the floor.
            val desired = (screenHeight - dp(context, 250))
                .coerceAtLeast(dp(context, 64))
                .coerceAtMost(screenHeight / 2)
            // The list sits in a card of fixed height, so it scrolls inside the sheet.
            // clipToOutline keeps the rows inside the card's outline.
            sheet.body.addView(VitaBridgeSurfaces.card(context, VitaBridgeSurfaces.Level.NESTED).apply {
                layoutParams = LinearLayout.LayoutParams(-1, desired)
                strokeWidth = dp(context, 1)
                setStrokeColor(context.getColor(R.color.vb_hair))
                clipChildren = true
                clipToPadding = true
                clipToOutline = true
                addView(list, ViewGroup.LayoutParams(-1, -1))
            })
            showSelection()
        }

        fun show() {
            sheet.show()
        }

        // Returns true when the cancel was intercepted to ask about unsaved changes.
        private fun handleCancelAttempt(): Boolean {
            // Returning false lets the cancel go ahead. That happens when nothing changed or when
            // the prompt was already raised once.
            if (unsavedPromptShowing || !hasUnsavedChanges()) return false
            unsavedPromptShowing = true
            // For a selected plan this saves and closes at once. Otherwise it opens the name
            // dialog, whose "don't save" button dismisses the sheet.
            finishEditing()
            return true
        }

        /**
         * Done has three outcomes. With no change the sheet closes. With a plan selected, the edit
         * is written into that plan. With a preset selected, the user names a new plan, or renames
         * a replaced one once five already exist.
         */
        private fun finishEditing() {
            if (!hasUnsavedChanges()) {
                dialog.dismiss()
                return
            }

            // applyUserEdit returns the selection and plan list to store, and both go to applyEdit
            // together before the sheet closes.
            if (VitaBridgeTodayLayoutEngine.activePlan(selection, plans) != null) {
                val saved = VitaBridgeTodayLayoutEngine.applyUserEdit(
                    selection, plans, adapter.order, adapter.enabled
                )
                applyEdit(saved.first, saved.second)
                dialog.dismiss()
                return
            }

            // At five plans the last stored plan becomes the replacement target: its name fills
            // the dialog and the message cites the limit of 5. With four or fewer plans,
            // replaceTarget is null and a default name is offered.
            val replaceTarget = plans.lastOrNull()?.takeIf { plans.size >= 5 }
            requestName(
                title = context.getString(R.string.vb_r2_tdy_mgr_save_plan_title),
                initial = replaceTarget?.name
                    ?: VitaBridgeTodayLayoutEngine.nextDefaultName(context, plans),
                message = replaceTarget?.let {
                    context.getString(
                        R.string.vb_r2_tdy_mgr_replace_subtitle,
                        5,
                        it.name
                    )
                },
                cancelAction = { dialog.dismiss() }
            ) { raw ->
                val result = replaceTarget?.let { plan ->
                    val applied = VitaBridgeTodayLayoutEngine.applyUserEdit(
                        selection, plans, adapter.order, adapter.enabled
                    )
                    // On the replace path the edit is applied first, then the target is renamed by
                    // its id within the edited list. The selection from applyUserEdit is kept.
                    val renamed = VitaBridgeTodayLayoutEngine.renamePlan(plan.id, raw, applied.second)
                    applied.first to renamed
                } ?: requireNotNull(
                    VitaBridgeTodayLayoutEngine.saveAsNewPlan(raw, plans, adapter.order, adapter.enabled)
                )
                // result comes from the replace path or from saveAsNewPlan. requireNotNull throws
                // IllegalArgumentException if saveAsNewPlan returns null.
                applyEdit(result.first, result.second)
                dialog.dismiss()
            }
        }

        /**
         * Shared save path for plan edits. It writes storage with userInitiated = false, updates
         * layout, and then redraws chips and button tones. It does not reload the adapter's list.
         */
        private fun applyEdit(selection: String, plans: List<SavedTodayPlan>) {
            prefs.saveTodayLayout(selection, plans, clearOrderGate = false)
            // This is the same key select writes, so the preset hint stays dismissed after any
            // change saved here.
            prefs.prefs.edit { putBoolean("vitabridge_today_preset_hint_dismissed", true) }
            layout = selection to plans
            renderPlanControls()
            onChanged?.invoke()
        }

        /**
         * Rebuilds chips only when plan ids or names changed. It then restyles every preset and
         * plan button, so the one matching the selection is tonal.
         */
        private fun renderPlanControls() {
            // Hides the whole section, label included, while no plans exist.
            planSection.visibility =
                if (plans.isEmpty()) View.GONE else View.VISIBLE
            val newPlans = plans.map { it.id to it.name }
            if (newPlans != shownPlans) {
                shownPlans = newPlans
                planRow.removeAllViews()
                planButtons.clear()
                plans.forEach { plan ->
                    val value = "plan:${plan.id}"
                    val chip = VitaBridgeButtons.rowCapsule(
                        context, plan.name, VitaBridgeButtons.Tone.SECONDARY, onClick = {
                            select(value)
                        })
                    // A long press offers rename and delete. Returning true consumes the press so
                    // the click handler does not also select the plan.
                    chip.setOnLongClickListener {
                        VitaBridgeDialogs.showOptions(
                            context,
                            plan.name,
                            listOf(
                                context.getString(R.string.vb_r2_tdy_rename),
                                context.getString(R.string.vb_r2_tdy_delete)
                            )
                        ) { index ->
                            when (index) {
                                // Renaming keeps the current selection, and applyEdit stores the
                                // renamed list.
                                0 -> requestName(
                                    title = context.getString(R.string.vb_r2_tdy_rename),
                                    initial = plan.name,
                                    message = null,
                                    cancelAction = null
                                ) { raw ->
                                    applyEdit(selection, VitaBridgeTodayLayoutEngine.renamePlan(plan.id, raw, plans))
                                }
                                // deletePlan returns both the next selection and the remaining
                                // plans, which applyEdit then stores together.
                                1 -> VitaBridgeDialogs.showConfirm(
                                    context,
                                    context.getString(R.string.vb_r2_tdy_mgr_confirm_delete, plan.name),
                                    confirmText = context.getString(R.string.vb_r2_tdy_delete),
                                    onConfirm = {
                                        val (nextSelection, nextPlans) =
                                            VitaBridgeTodayLayoutEngine.deletePlan(plan.id, selection, plans)
                                        val selectionChanged = nextSelection != selection
                                        applyEdit(nextSelection, nextPlans)
                                        if (selectionChanged) showSelection()
                                    }
                                )
                            }
                        }
                        true
                    }
                    planButtons[value] = chip
                    addPlanPill(chip)
                }
                // The save-as pill appears only with 1 to 4 plans. At zero the section is hidden,
                // and at five finishEditing replaces a plan instead.
                if (plans.size in 1 until 5) {
                    addPlanPill(VitaBridgeButtons.rowCapsule(
                        context, context.getString(R.string.vb_r2_tdy_mgr_save_as_btn),
                        VitaBridgeButtons.Tone.SECONDARY, onClick = { showSaveAsAction() }
                    ))
                }
                // post waits until layout has given the chip its left position. This scroll
                // happens only when the chips were rebuilt.
                planButtons[selection]?.let { selected ->
                    planScroll.post { planScroll.smoothScrollTo(selected.left, 0) }
                }
            }
            // A plan value does not parse as a preset and falls back to WALKER here. The selection
            // !in planButtons check below is what keeps WALKER from showing as active while a plan
            // is selected.
            val selectedPreset = VitaBridgeTodayLayoutEngine.presetFromPrefValue(selection)
                ?: VitaBridgeTodayLayoutEngine.TodayPreset.WALKER
            val presetSelection = VitaBridgeTodayLayoutEngine.prefValue(selectedPreset)
            presetButtons.forEach { (value, chip) ->
                val active = selection !in planButtons && value == presetSelection
                VitaBridgeButtons.updateRowCapsule(chip, VitaBridgeButtons.pillOf(chip).text,
                    if (active) VitaBridgeButtons.Tone.TONAL else VitaBridgeButtons.Tone.SECONDARY)
            }
            planButtons.forEach { (value, chip) ->
                VitaBridgeButtons.updateRowCapsule(chip, VitaBridgeButtons.pillOf(chip).text,
                    if (selection == value) VitaBridgeButtons.Tone.TONAL else VitaBridgeButtons.Tone.SECONDARY)
            }
        }

        /**
         * Adds a 6dp start margin to every pill except the first in the row.
         */
        private fun addPlanPill(button: FrameLayout) {
            val params = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                if (planRow.childCount > 0) marginStart = dp(context, 6)
            }
            planRow.addView(button, params)
        }

        /**
         * Shared naming dialog. validate returns an error message for blank input and null to
         * accept it. With a cancelAction, the cancel button reads "don't save" and runs it.
         * Without one, it shows the platform Cancel text and has no handler.
         */
        private fun requestName(
            title: String,
            initial: String,
            message: String?,
            cancelAction: (() -> Unit)?,
            confirm: (String) -> Unit
        ) {
            VitaBridgeDialogs.showTextInput(
                context = context,
                title = title,
                spec = VitaBridgeDialogs.InputFieldSpec(
                    hint = context.getString(R.string.vb_r2_tdy_mgr_plan_name_hint),
                    initialText = initial,
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                    validator = { value ->
                        if (value.isBlank()) {
                            context.getString(R.string.vb_r2_tdy_mgr_plan_name_empty)
                        } else {
                            null
                        }
                    }
                ),
                subtitle = message,
                positiveText = context.getString(R.string.vb_r2_tdy_save),
                cancelText = cancelAction?.let { context.getString(R.string.vb_r2_tdy_dont_save) }
                    ?: context.getText(android.R.string.cancel),
                onCancel = cancelAction,
                onSubmit = confirm
            )
        }

        /**
         * Stores the working order and enabled set as a new plan. A null result from saveAsNewPlan
         * is ignored and leaves layout unchanged.
         */
        private fun showSaveAsAction() {
            requestName(
                title = context.getString(R.string.vb_r2_tdy_mgr_save_as_title),
                initial = VitaBridgeTodayLayoutEngine.nextDefaultName(context, plans),
                message = null,
                cancelAction = null
            ) { raw ->
                val saved = VitaBridgeTodayLayoutEngine.saveAsNewPlan(raw, plans, adapter.order, adapter.enabled)
                if (saved != null) {
                    applyEdit(saved.first, saved.second)
                }
            }
        }

        /**
         * Order is compared as a list, so a pure reorder counts as a change. enabled is compared
         * as a set, so only which cards are shown matters.
         */
        private fun hasUnsavedChanges(): Boolean {
            val stored = VitaBridgeTodayLayoutEngine.resolveCardLayout(selection, plans)
            return stored.order != adapter.order || stored.enabled != adapter.enabled
        }

        /**
         * A header row: a bold title takes the remaining width and an optional grey hint sits to
         * its right.
         */
        private fun sectionLabel(text: String, hint: String?) =
            LinearLayout(context).apply {
                setPadding(0, dp(context, 8), 0, dp(context, 4))
                addView(label(context, text, 12f, R.color.vb_ink, true), LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1f))
                hint?.let { addView(label(context, it, 12f, R.color.vb_ink2, false)) }
            }

        /**
         * A new selection is saved at once, unlike list edits, and the list reloads from it,
         * dropping unsaved edits. Tapping the current selection again does nothing.
         */
        private fun select(preset: String) {
            if (preset == selection) return
            // Writes the selection key directly rather than through saveTodayLayout, and layout
            // keeps the same plan list.
            prefs.prefs.edit {
                putString("vitabridge_today_preset", preset)
            }
            prefs.prefs.edit { putBoolean("vitabridge_today_preset_hint_dismissed", true) }
            layout = preset to plans
            showSelection()
            onChanged?.invoke()
        }

        /**
         * Animates the list from the working copy to the stored layout of the current selection.
         * Items match by card id and count as changed only when shown/hidden differs. Example: old
         * [STEPS, HR] and new [HR, STEPS], with HR enabled in both, give one move and no change.
         */
        internal fun showSelection() {
            val snapshot = VitaBridgeTodayLayoutEngine.resolveCardLayout(selection, plans)
            val oldOrder = adapter.order
            val oldEnabled = adapter.enabled
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldOrder.size
                override fun getNewListSize(): Int = snapshot.order.size
                override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean =
                    oldOrder[oldPosition] == snapshot.order[newPosition]
                override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean =
                    oldOrder[oldPosition] in oldEnabled ==
                        snapshot.order[newPosition] in snapshot.enabled
            })
            // The diff captured the old lists first. The adapter has to hold the new data before
            // dispatch, because the notifications make RecyclerView read it.
            adapter.order = snapshot.order
            adapter.enabled = snapshot.enabled
            diff.dispatchUpdatesTo(adapter)
            renderPlanControls()
        }

        /**
         * Lets accessibility actions share the drag path, including its range checks and haptic
         * tick.
         */
        private fun moveAccessibly(from: Int, to: Int): Boolean =
            adapter.move(from, to)

        /**
         * Holds the working copy. Stable ids are the card enum ordinals, so each card keeps one id
         * across moves and diffs.
         */
        private class MetricAdapter(
            private val availableIds: Set<TodayCardId>?,
            private val onAccessibleMove: (Int, Int) -> Boolean,
            private val hapticAnchor: () -> View
        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            init { setHasStableIds(true) }

            // A no-op until Sheet's init assigns ItemTouchHelper.startDrag.
            var startDrag: (RecyclerView.ViewHolder) -> Unit = {}
            var order: List<TodayCardId> = emptyList()
            var enabled: Set<TodayCardId> = emptySet()

            override fun getItemCount(): Int = order.size
            override fun getItemId(position: Int): Long = order[position].ordinal.toLong()

            // Removes the item at from and inserts it at to, for example [A,B,C,D] with move(0,2)
            // gives [B,C,A,D]. Positions out of range or equal return false, which tells
            // ItemTouchHelper or the accessibility action that nothing moved. For example, "move
            // up" on row 0 asks for -1.
            fun move(from: Int, to: Int): Boolean {
                val oldOrder = order
                val oldEnabled = enabled
                val nextOrder = if (
                    from in oldOrder.indices &&
                    to in oldOrder.indices &&
                    from != to
                ) {
                    oldOrder.toMutableList().apply { add(to, removeAt(from)) }
                } else {
                    oldOrder
                }
                // The no-op branch returns the very same list, so identity is enough to detect it.
                if (nextOrder === order) return false
                order = nextOrder
                // The original from and to match the single remove-and-insert done above.
                notifyItemMoved(from, to)
                if (
                    oldOrder != order ||
                    oldEnabled != enabled
                ) {
                    // Ticks on each successful step, and onMove can fire many times during one
                    // drag.
                    hapticAnchor().performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
                return true
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val holder = MetricHolder(parent.context, { startDrag(it) }, onAccessibleMove)
                // Attached once per holder. bindingSwitch silences it while onBindViewHolder sets
                // isChecked, and the position is read on each event because the holder may now
                // show a different card.
                holder.toggle.setOnCheckedChangeListener { _, checked ->
                    if (holder.bindingSwitch) return@setOnCheckedChangeListener
                    val position = holder.bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
                    val item = order[position]
                    // enabled is replaced by a new set rather than mutated, so sets captured
                    // earlier, such as showSelection's oldEnabled, stay unchanged.
                    enabled = if (checked) enabled + item else enabled - item
                    holder.toggle.contentDescription = holder.itemView.context.getString(
                        if (item in enabled) {
                            R.string.vb_r2_tdy_mgr_toggle_shown
                        } else {
                            R.string.vb_r2_tdy_mgr_toggle_hidden
                        },
                        holder.metricName
                    )
                }
                return holder
            }

            // A card absent from a non-null availableIds gets its description wrapped with the
            // no-data suffix.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder as MetricHolder
                val context = holder.itemView.context
                val id = order[position]
                val metric = metric(context, id)
                holder.metricName = metric.first
                holder.title.text = metric.first
                holder.description.text =
                    if (availableIds != null && id !in availableIds) {
                        context.getString(R.string.vb_r2_tdy_mgr_no_data_suffix, metric.second)
                    } else {
                        metric.second
                    }
                // Raising bindingSwitch around isChecked keeps the toggle listener from treating
                // the rebind as a user change.
                holder.bindingSwitch = true
                holder.toggle.isChecked = id in enabled
                holder.bindingSwitch = false
                holder.toggle.contentDescription =
                    context.getString(
                        if (id in enabled) R.string.vb_r2_tdy_mgr_toggle_shown else R.string.vb_r2_tdy_mgr_toggle_hidden,
                        holder.metricName
                    )
            }

            // Returns a (title, description) pair per card. As a when expression it has to cover
            // every TodayCardId.
            private fun metric(context: Context, id: TodayCardId): Pair<String, String> =
                when (id) {
                    TodayCardId.GOALS -> context.getString(R.string.vb_r2_tdy_mgr_card_goals_title) to context.getString(R.string.vb_r2_tdy_desc_goals)
                    TodayCardId.STEPS -> context.getString(R.string.vb_r2_tdy_card_steps) to context.getString(R.string.vb_r2_tdy_desc_steps)
                    TodayCardId.KCAL -> context.getString(R.string.vb_r2_tdy_card_kcal) to context.getString(R.string.vb_r2_tdy_desc_kcal)
                    TodayCardId.WEIGHT -> context.getString(R.string.vb_r2_tdy_card_weight) to context.getString(R.string.vb_r2_tdy_desc_weight)
                    TodayCardId.HR -> context.getString(R.string.vb_r2_tdy_card_hr) to context.getString(R.string.vb_r2_tdy_desc_hr)
                    TodayCardId.SLEEP -> context.getString(R.string.vb_r2_tdy_card_sleep) to context.getString(R.string.vb_r2_tdy_desc_sleep)
                    TodayCardId.HRV -> context.getString(R.string.vb_r2_tdy_card_hrv) to context.getString(R.string.vb_r2_tdy_desc_hrv)
                    TodayCardId.SPO2 -> context.getString(R.string.vb_r2_tdy_card_spo2) to context.getString(R.string.vb_r2_tdy_desc_spo2)
                    TodayCardId.STRESS -> context.getString(R.string.vb_r2_tdy_card_stress) to context.getString(R.string.vb_r2_tdy_desc_stress)
                    TodayCardId.DISTANCE -> context.getString(R.string.vb_r2_tdy_card_distance) to context.getString(R.string.vb_r2_tdy_desc_distance)
                    TodayCardId.ACTIVE_TIME -> context.getString(R.string.vb_r2_tdy_card_active_time) to context.getString(R.string.vb_r2_tdy_desc_active_time)
                    TodayCardId.WORKOUT -> context.getString(R.string.vb_r2_tdy_card_workout) to context.getString(R.string.vb_r2_tdy_desc_workout)
                }
        }

        /**
         * Allows dragging up and down only. The swipe directions are 0, so onSwiped has nothing to
         * do.
         */
        private class MetricDragCallback(
            private val owner: Sheet
        ) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            /**
             * Drags start only from the handle, through startDrag.
             */
            override fun isLongPressDragEnabled(): Boolean = false

            /**
             * Returns adapter.move's result, so ItemTouchHelper knows whether the swap happened.
             */
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = owner.adapter.move(
                viewHolder.bindingAdapterPosition,
                target.bindingAdapterPosition
            )

            /**
             * While a row drags, the sheet itself stops being draggable, so vertical moves do not
             * pull the sheet down. Returning to idle restores it.
             */
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    owner.dialog.behavior.isDraggable = false
                    viewHolder.itemView.setBackgroundColor(
                        owner.context.getColor(R.color.vb_teal_tint)
                    )
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    owner.dialog.behavior.isDraggable = true
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            /**
             * Resets the row background, after the drag tint, to the same color the holder starts
             * with.
             */
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.setBackgroundColor(owner.context.getColor(R.color.vb_sheet))
            }
        }
    }

}
