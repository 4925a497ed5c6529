/*
 * Builds the welcome intro page entirely in code: a bordered launcher-icon card, a headline, a
 * two-row feature card and a theme picker made from a RadioGroup of styled radio buttons. The
 * theme options come from the activity-scoped view model's current state, without the dynamic
 * theme. A tap on a segment calls selectTheme. Selections that come from state are applied through
 * a counted silent check, so they are not reported back as picks. The buttons and their ids must
 * exist before the first silent check, and state is then collected while the view is started so
 * the selection follows the view model.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.util.ui.data.AppTheme
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.*
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeButtons.quietFeedback
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSegmentedControl
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSurfaces
import nodomain.freeyourgadget.vitabridge.R

/**
 * Welcome intro screen: app icon, what the app is (health data kept on
 * your phone, open formats) and the app-wide theme picker. Colors and the
 * widget recipes come from nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.
 */
@AndroidEntryPoint
class VitaBridgeWelcomeIntroFragment : Fragment() {

    /**
     * Scoped to the activity, so the theme state outlives this fragment's view.
     */
    private val viewModel: WelcomeIntroViewModel by activityViewModels()

    /**
     * onViewCreated casts the root back to WelcomePage, so this must keep returning one.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = WelcomePage(requireContext(), R.id.vb_welcome_intro_scroll)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws ClassCastException if onCreateView ever returns a different view type.
        val page = view as WelcomePage
        val ctx = requireContext()

        // The launcher icon.
        val iconFrame = card(ctx, VitaBridgeSurfaces.Level.SURFACE)
        iconFrame.setCardBackgroundColor(Color.WHITE)
        // coerceAtLeast keeps the hairline at least one pixel even if the conversion yields 0.
        iconFrame.strokeWidth = dp(ctx, 1).coerceAtLeast(1)
        iconFrame.strokeColor = ctx.getColor(R.color.vb_hair)
        iconFrame.preventCornerOverlap = true
        // Makes the center-cropped icon follow the frame's outline instead of drawing past it.
        iconFrame.clipToOutline = true
        iconFrame.addView(
            ImageView(ctx).apply {
                setImageResource(R.mipmap.ic_launcher)
                scaleType = ImageView.ScaleType.CENTER_CROP
                // Decorative image, so screen readers skip it.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        page.add(iconFrame, width = dp(ctx, 72), height = dp(ctx, 72))

        page.headline(R.string.vb_welcome_intro_title, R.string.vb_welcome_intro_lede, titleTopMargin = 20)

        // What VitaBridge is - and that your data stays on your phone.
        val features = card(ctx)
        features.addView(feature(ctx, R.drawable.ic_shield, R.string.vb_welcome_local, R.string.vb_welcome_local_detail))
        addDivider(features)
        features.addView(feature(ctx, R.drawable.ic_health, R.string.vb_welcome_open, R.string.vb_welcome_open_detail))
        page.add(features, top = 20)

        // Theme picker.
        page.add(label(ctx, R.string.vb_welcome_theme, 14, R.color.vb_ink, bold = true), top = 16)
        // DYNAMIC is filtered out, so the DYNAMIC branch below is never taken here; it stays only
        // to keep the when exhaustive.
        val previewThemes = viewModel.uiState.value.themes.filter { it.theme != AppTheme.DYNAMIC }
        val themeLabels = previewThemes.map { option ->
            getString(
                when (option.theme) {
                    AppTheme.SYSTEM -> R.string.vb_welcome_theme_system
                    AppTheme.LIGHT -> R.string.vb_welcome_theme_light
                    AppTheme.DARK -> R.string.vb_welcome_theme_dark
                    AppTheme.DYNAMIC -> R.string.vb_welcome_theme_dynamic
                },
            )
        }
        // indexOf gives -1 when the selection isn't a shown option, for example null or DYNAMIC.
        // It is then coerced to 0, the first option.
        val selectedIndex = previewThemes.indexOf(viewModel.uiState.value.selectedTheme).coerceAtLeast(0)
        // Indices here line up with themeLabels and ids, which are all built in previewThemes
        // order.
        val onThemeSelected: (Int) -> Unit = { index -> viewModel.selectTheme(previewThemes[index]) }

        // Large font scales stack the segments vertically.
        val vertical = ctx.resources.configuration.fontScale >= 1.5f
        // The checked state comes first and the empty set last. Both ColorStateList and
        // StateListDrawable use the first matching entry, so swapping them would make every button
        // look unchecked.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val textColors = intArrayOf(ctx.getColor(R.color.vb_teal_ink), ctx.getColor(R.color.vb_ink2))
        val group = RadioGroup(ctx)
        // In horizontal mode the buttons use weight 1, so the segments share the row width
        // equally.
        group.orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        group.background = GradientDrawable().apply {
            cornerRadius = dp(ctx, 14).toFloat()
            setColor(ctx.getColor(R.color.vb_sunk))
        }
        group.setPadding(dp(ctx, 4), dp(ctx, 4), dp(ctx, 4), dp(ctx, 4))
        group.clipChildren = false
        group.clipToPadding = false
        // Filled in the same order as themeLabels, so position i is the id of the option at index
        // i.
        val ids = ArrayList<Int>(themeLabels.size)
        for (text in themeLabels) {
            val id = View.generateViewId()
            val button = AppCompatRadioButton(ctx, null, 0)
            button.id = id
            button.text = text
            // Removing the radio circle turns the whole button into a segment of the control.
            button.setButtonDrawable(null)
            // The checked state is rebuilt from the view model on every view creation, not
            // restored from saved view state.
            button.isSaveEnabled = false
            button.gravity = Gravity.CENTER
            button.minWidth = 0
            button.minimumWidth = 0
            button.minimumHeight = dp(ctx, 48)
            button.setPadding(dp(ctx, 10), dp(ctx, 6), dp(ctx, 10), dp(ctx, 6))
            button.textSize = 13f
            button.typeface = Typeface.DEFAULT_BOLD
            button.setTextColor(ColorStateList(states, textColors))
            button.background = StateListDrawable().apply {
                addState(
                    states[0],
                    GradientDrawable().apply {
                        cornerRadius = dp(ctx, 10).toFloat()
                        setColor(ctx.getColor(R.color.vb_sheet))
                    },
                )
                addState(
                    states[1],
                    GradientDrawable().apply {
                        cornerRadius = dp(ctx, 10).toFloat()
                        setColor(Color.TRANSPARENT)
                    },
                )
            }
            button.foreground = quietFeedback(ctx, 10)
            button.isClickable = true
            button.isFocusable = true
            group.addView(
                button,
                if (vertical) {
                    RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                } else {
                    // A width of 0 with weight 1 splits the whole row width evenly
                    // among the segments.
                    RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                },
            )
            ids.add(id)
        }

        // Counts programmatic checks so they aren't reported as user picks.
        var silentChecks = 0
        // check() calls the listener synchronously, so the listener sees the counter as non-zero
        // and ignores the event. getOrNull returns early for an index out of range, such as -1.
        fun selectSilently(index: Int) {
            val id = ids.getOrNull(index) ?: return
            silentChecks++
            group.check(id)
            silentChecks--
        }
        // indexOf is -1 for an id not created here, so such events never reach onThemeSelected.
        group.setOnCheckedChangeListener { _, checkedId ->
            if (silentChecks == 0) {
                val index = ids.indexOf(checkedId)
                if (index >= 0) onThemeSelected(index)
            }
        }
        // Runs after the listener is set, which is why the check must be silent: otherwise it
        // would report the current theme as a fresh user pick.
        selectSilently(selectedIndex)
        // The handle gets the local selectSilently as its selection callback.
        val themeControl = VitaBridgeSegmentedControl.RadioHandle(group, ids) { index -> selectSilently(index) }

        // first throws NoSuchElementException if the view model offers no SYSTEM option.
        previewThemes.first { it.theme == AppTheme.SYSTEM }.let { systemPreview ->
            showThemeSelection(
                control = themeControl,
                themeOptions = previewThemes,
                systemPreview = systemPreview,
                selectedTheme = viewModel.uiState.value.selectedTheme,
            )
            // Collection stops when the view drops below STARTED and restarts when it is started
            // again. Each emission re-applies the selection silently, so view-model changes never
            // loop back into selectTheme.
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.uiState.collect { state ->
                        showThemeSelection(
                            control = themeControl,
                            themeOptions = previewThemes,
                            systemPreview = systemPreview,
                            selectedTheme = state.selectedTheme,
                        )
                    }
                }
            }
        }
        // Added last, after the group is fully wired and its initial check is applied.
        page.add(themeControl.root, top = 8)
    }

    companion object {
        /**
         * Checks the selected theme without reporting it back as a pick,
         * falling back to the system option when the selection isn't one of
         * the shown themes.
         */
        private fun showThemeSelection(
            control: VitaBridgeSegmentedControl.RadioHandle,
            themeOptions: List<ThemeOption>,
            systemPreview: ThemeOption,
            selectedTheme: ThemeOption?,
        ) {
            // Example: a selected theme of DYNAMIC is not in the shown list, so indexOf gives -1.
            // The takeIf turns that into null, and the system option's index is used instead.
            val selectedIndex = themeOptions.indexOf(selectedTheme).takeIf { it >= 0 }
                ?: themeOptions.indexOf(systemPreview)
            control.selectSilently(selectedIndex)
        }
    }
}
