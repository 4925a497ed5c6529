/*
 * Hosts a settings search screen whose results are rebuilt from VitaBridgeSettingsSearchIndex on
 * every query change. Only SETTINGS_ROW entries are listed. Tapping one returns the entry name as
 * EXTRA_ENTRY to the settings tab, which reveals its row (TwoValueAction 18). An intent that starts ControlCenterv2
 * with EXTRA_ENTRY goes through handleControlCenterIntent, which switches tab and posts that name
 * as a fragment result under REQUEST_KEY. The query survives recreation through the saved state
 * bundle.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.material.card.MaterialCardView

import nodomain.freeyourgadget.gadgetbridge.GBApplication

import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils
import nodomain.freeyourgadget.vitabridge.R


class VitaBridgeSettingsSearchActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; SearchActivityAction reads query.
     */
    lateinit var page: VitaBridgePage
    lateinit var query: AppCompatEditText
    lateinit var results: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        VitaBridgeTheme.apply(this, true)
        // Applied before super.onCreate, ahead of every string and view created below.
        AndroidUtils.setLanguage(this, GBApplication.getLanguage())
        super.onCreate(savedInstanceState)
        // Its pois is used as the LinearLayout that receives the search card and then the results
        // column, in that order.
        page = VitaBridgePage(
            this,
            getString(R.string.vb_settings_search_title),
            true,
        )
        val searchField = VitaBridgeSearchBar.create(this, getText(R.string.vb_settings_search_hint))
        query = searchField.field
        (page.pois as LinearLayout).addView(searchField.card)
        results = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        (page.pois as LinearLayout).addView(results)
        // Every query change clears and rebuilds the results column through renderResults.
        searchField.onQueryChanged(::renderResults)
        // The search key only hides the keyboard and consumes the action; other actions return
        // false and keep their default handling.
        query.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                WindowInsetsControllerCompat(window, query).hide(WindowInsetsCompat.Type.ime())
                true
            } else {
                false
            }
        }
        // Restores the saved query, or an empty one on first launch.
        query.setText(savedInstanceState?.getString(STATE_QUERY).orEmpty())
        // Focus and keyboard are requested only on first creation, not when the activity is
        // recreated with saved state.
        if (savedInstanceState == null) {
            query.requestFocus()
            WindowInsetsControllerCompat(window, query).show(WindowInsetsCompat.Type.ime())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_QUERY, query.text.toString())
        super.onSaveInstanceState(outState)
    }

    private fun renderResults(rawQuery: String) {
        // Trimming makes a whitespace-only query behave like an empty one: the column is cleared
        // and nothing is shown.
        val query = rawQuery.trim()
        results.removeAllViews()
        if (query.isEmpty()) {
            return
        }

        // Uses the same SETTINGS_ROW filter that handleControlCenterIntent applies, so every
        // listed row can be opened there.
        val visibleEntries =
            VitaBridgeSettingsSearchIndex.search(query).map { it.entry }
                .filter { it.destination == VitaBridgeSettingsSearchIndex.Destination.SETTINGS_ROW }
        if (visibleEntries.isEmpty()) {
            results.addView(
                TextView(this).apply {
                    text = getString(R.string.vb_settings_search_empty_description, query)
                    // Kind 0 sends the user to SettingsActivity.
                    setOnClickListener { SearchActivityAction(this@VitaBridgeSettingsSearchActivity, 0).invoke() }
                },
            )
            return
        }

        visibleEntries.forEach { entry ->
            results.addView(
                TextView(this).apply {
                    text = settingsTitle(entry)
                    // The entry's row goes back by name to the settings tab that asked for the
                    // search (TwoValueAction 18), and VitaBridgeSettingsSearchIndex.find
                    // resolves it again on arrival.
                    setOnClickListener { TwoValueAction(this@VitaBridgeSettingsSearchActivity, entry, 18).invoke() }
                },
            )
        }
    }

    /**
     * Lays its children out left to right and wraps to a new row when the width runs out.
     */
    class SuggestionFlowLayout(
        context: Context,
        private val horizontalGapPx: Int,
    ) : ViewGroup(context) {
        override fun onLayout(
            changed: Boolean,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
        ) {
            val maxRight = right - left - paddingRight
            var x = paddingLeft
            var y = paddingTop
            var rowHeight = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.visibility != View.GONE) {
                    val width = child.measuredWidth
                    val height = child.measuredHeight
                    // A row wraps only when it already holds a child, so a child wider than the
                    // row is placed alone rather than leaving an empty row. With no padding, width
                    // 100 and gap 8, children 60, 30 and 20 land at x 0 and 68, and then 20 wraps.
                    if (x > paddingLeft && x + width > maxRight) {
                        x = paddingLeft
                        y += rowHeight
                        rowHeight = 0
                    }
                    child.layout(x, y, x + width, y + height)
                    x = width + horizontalGapPx + x
                    rowHeight = maxOf(rowHeight, height)
                }
            }
        }

        override fun onMeasure(
            widthMeasureSpec: Int,
            heightMeasureSpec: Int,
        ) {
            // Clamped at 0 so that padding wider than the spec cannot give a negative width.
            val availableWidth =
                (View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
            val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
            // With an UNSPECIFIED width, children are measured unconstrained and the wrap test
            // below never fires, so everything stays on one row.
            val childWidthSpec =
                if (widthMode == View.MeasureSpec.UNSPECIFIED) {
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                } else {
                    View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST)
                }
            val childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            var totalHeight = paddingTop + paddingBottom
            var maxRowWidth = 0
            var rowWidth = 0
            var rowHeight = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.visibility != View.GONE) {
                    child.measure(childWidthSpec, childHeightSpec)
                    val width = child.measuredWidth
                    val height = child.measuredHeight
                    // The gap is counted only between children: widths 60, 30 and 20 with gap 8
                    // and 100 available give 60, 98, then 126, so a new row starts at 20.
                    val nextRowWidth = if (rowWidth == 0) width else horizontalGapPx + rowWidth + width
                    if (widthMode != View.MeasureSpec.UNSPECIFIED && rowWidth > 0 && nextRowWidth > availableWidth) {
                        maxRowWidth = maxOf(maxRowWidth, rowWidth)
                        totalHeight += rowHeight
                        rowHeight = height
                        rowWidth = width
                    } else {
                        rowHeight = maxOf(rowHeight, height)
                        rowWidth = nextRowWidth
                    }
                }
            }
            if (rowHeight > 0) {
                totalHeight += rowHeight
                maxRowWidth = maxOf(maxRowWidth, rowWidth)
            }
            // resolveSize keeps the wanted size within what the parent's specs allow.
            setMeasuredDimension(
                View.resolveSize(paddingLeft + maxRowWidth + paddingRight, widthMeasureSpec),
                View.resolveSize(totalHeight, heightMeasureSpec),
            )
        }
    }

    companion object {
        const val EXTRA_ENTRY = "vb_settings_search_entry"
        private const val STATE_QUERY = "vb_settings_search_query"
        const val REQUEST_KEY = "vb_settings_search_entry"

        @JvmStatic
        fun handleControlCenterIntent(
            activity: ControlCenterv2,
            intent: Intent,
        ) {
            // A missing or unknown entry name returns without touching the activity.
            val entry = VitaBridgeSettingsSearchIndex.find(intent.getStringExtra(EXTRA_ENTRY)) ?: return
            if (entry.destination != VitaBridgeSettingsSearchIndex.Destination.SETTINGS_ROW) return
            // Removing the extra consumes it, so the same intent no longer carries the entry when
            // it is seen again.
            intent.removeExtra(EXTRA_ENTRY)
            activity.navigateToVitaBridgeTab(3)
            // A listener registered under REQUEST_KEY receives the entry name; FragmentManager
            // holds the result until one is set.
            activity.supportFragmentManager.setFragmentResult(
                REQUEST_KEY,
                Bundle().apply {
                    putString(EXTRA_ENTRY, entry.name)
                },
            )
        }
    }
}
