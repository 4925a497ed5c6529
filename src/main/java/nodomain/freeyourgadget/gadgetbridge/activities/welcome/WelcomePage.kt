/*
 * Builds one scrolling page of a welcome flow: a padded vertical column is the scroll view's only
 * child, and callers append views through add, which turns a dp top margin into pixels, or
 * headline, which stacks a heading-marked title over a subtitle.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.dp
import nodomain.freeyourgadget.vitabridge.R

class WelcomePage(context: Context, id: Int) : NestedScrollView(context) {
    val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Children may draw past the column's padding, while the page itself still clips at its
        // own bounds.
        clipChildren = false
        clipToPadding = false
        setPadding(context.dp(24), context.dp(12), context.dp(24), context.dp(16))
    }

    init {
        // Qualified because a bare id here would name the constructor parameter, not the View id.
        this@WelcomePage.id = id
        isFillViewport = true
        clipChildren = true
        addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The top margin is given in dp, so top = 8 becomes context.dp(8) pixels.
     */
    fun add(view: View, top: Int = 0, width: Int = LinearLayout.LayoutParams.MATCH_PARENT, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT, weight: Float = 0f) {
        column.addView(view, LinearLayout.LayoutParams(width, height, weight).apply {
            topMargin = context.dp(top)
        })
    }

    fun headline(titleRes: Int, subtitleRes: Int, titleTopMargin: Int = 0) {
        val context = context
        val title: TextView = context.label(titleRes, 26, R.color.vb_ink, true)
        add(title.apply { ViewCompat.setAccessibilityHeading(this, true) }, titleTopMargin)
        // The subtitle always sits 8 dp under the title.
        add(context.label(subtitleRes, 14, R.color.vb_ink2, false), 8)
    }
}
