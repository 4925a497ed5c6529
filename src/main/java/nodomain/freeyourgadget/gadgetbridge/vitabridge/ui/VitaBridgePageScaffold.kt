/*
 * Builds the collapsing page chrome in two stages that callers can also run separately.
 * buildHeader makes the back-button and title row and returns it as a HeaderHandle. assemble
 * places that header in an AppBarLayout above a NestedScrollView that wraps the caller's content,
 * all under a CoordinatorLayout root that pads itself by window insets. attach chains the two for
 * an activity, maps back to finish() and installs the root as the content view, while newContent
 * supplies a default content column padded according to the FLAG bits. No state is kept between
 * calls; each call returns fresh views.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import nodomain.freeyourgadget.vitabridge.R

/**
 * Shared page chrome for the VitaBridge UI.
 *
 * Chrome contract:
 *  - Root: CoordinatorLayout (vb_canvas) + child AppBarLayout hosting
 *    the header + child NestedScrollView hosting the content
 *    (+AppBarLayout.ScrollingViewBehavior), so the header collapses
 *    as the content scrolls.
 *  - AppBarLayout is styled to match vb_canvas (no elevation, no
 *    lift-on-scroll) so the title reads as part of the page chrome,
 *    not a material app-bar.
 *  - Header row: round back button + title column (vb_ink, 20 sp, bold)
 *    + optional subtitle (vb_ink3, 12.5 sp) + optional trailing view.
 *    Scroll flags SCROLL|ENTER_ALWAYS|SNAP: the header scrolls off when
 *    the user scrolls down and comes back on any upward scroll.
 *  - Window insets are applied on the root; callers that handle insets
 *    on their own root pass `deferInsetsToCaller=true`.
 */
object VitaBridgePageScaffold {

    /** Flags for [newContent]: top padding 4 dp instead of 5, bottom padding 36 dp instead of 20. */
    const val FLAG_PAD_XL: Int = 0x4
    /**
     * Separate bit from FLAG_PAD_XL that controls only the bottom padding in newContent: set gives
     * 36 dp, clear gives 20 dp, and the two flags can be or-ed together.
     */
    const val FLAG_TRAILING_SPACE: Int = 0x10

    /**
     * Every view assemble creates or adopts; header, titleView and subtitleView are the same
     * instances passed in through the HeaderHandle.
     */
    data class Scaffold(
        val root: CoordinatorLayout,
        val appBar: AppBarLayout,
        val header: LinearLayout,
        val titleView: TextView,
        val subtitleView: TextView,
        val scrollView: NestedScrollView,
        val content: LinearLayout,
    )

    /**
     * Carries a header built by buildHeader into assemble without a rebuild.
     */
    data class HeaderHandle(
        val header: LinearLayout,
        val titleView: TextView,
        val subtitleView: TextView,
    )

    // ── assemble: the scrollable + collapsing + insets chrome ──────

    fun assemble(
        context: Context,
        headerHandle: HeaderHandle,
        deferInsetsToCaller: Boolean,
        content: LinearLayout,
    ): Scaffold {
        // Re-request insets for the header once the content is attached.
        content.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // requestApplyInsets starts a new inset dispatch, which runs the root listener set
                // further down and refreshes the root padding.
                ViewCompat.requestApplyInsets(headerHandle.header)
            }

            // Nothing was set up on attach that needs undoing here.
            override fun onViewDetachedFromWindow(v: View) {
            }
        })

        // Root: CoordinatorLayout so AppBarLayout + ScrollingViewBehavior
        // actually cooperate to collapse the header on scroll.
        val root = CoordinatorLayout(context).apply {
            // Uses the same canvas colour as the app bar so the two read as one surface.
            setBackgroundColor(VitaBridgeTheme.canvas(context))
            clipChildren = true
            clipToPadding = true
        }

        // AppBarLayout hosts the header. Chrome strip: no elevation, no
        // lift-on-scroll tint, background matches canvas so the
        // collapsed title still reads as page chrome.
        val appBar = AppBarLayout(context, null).apply {
            // Children of a CoordinatorLayout need CoordinatorLayout.LayoutParams so behaviors and
            // the app bar layout apply.
            layoutParams = CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
            )
            setBackgroundColor(VitaBridgeTheme.canvas(context))
            elevation = 0f
            setLiftOnScroll(false)
            // Without the default state list animator the app bar cannot re-apply elevation when
            // its state changes, so elevation stays at 0.
            stateListAnimator = null
            // A null outline provider means the view casts no shadow.
            outlineProvider = null
        }
        /**
         * SNAP settles a partly scrolled header to fully shown or fully hidden when the scroll
         * stops.
         */
        val headerParams = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT).apply {
            scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        }
        /**
         * The header must be a direct child of the AppBarLayout with these params, or its scroll
         * flags are ignored.
         */
        appBar.addView(headerHandle.header, headerParams)

        // Scrollable content area with the AppBarLayout-aware behavior so
        // the header collapses as the content scrolls up.
        val scrollView = NestedScrollView(context, null).apply {
            // ScrollingViewBehavior lays the scroll view out below the app bar and passes its
            // nested scrolls to it, which drives the collapse.
            layoutParams = CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
            ).apply { behavior = AppBarLayout.ScrollingViewBehavior() }
            // Stretches the content to at least the viewport height, so short pages still fill the
            // screen.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipChildren = true
            clipToPadding = true
            addView(content, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
        }

        /**
         * The app bar is added before the scroll view, so the scroll view is drawn on top where
         * the two overlap.
         */
        root.addView(appBar)
        root.addView(scrollView)

        // Insets listener on the root; the inset type mask differs when the
        // caller already handles insets on its own root.
        val insetMask = if (deferInsetsToCaller) 655 else 647
        /**
         * The listener fires on every inset dispatch, including the one requested when the content
         * attaches.
         */
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(insetMask)
            // setPadding replaces the previous values, so repeated dispatches do not stack
            // padding.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Insets are returned unconsumed, so they continue on to child views.
            insets
        }

        return Scaffold(
            root = root,
            appBar = appBar,
            header = headerHandle.header,
            titleView = headerHandle.titleView,
            subtitleView = headerHandle.subtitleView,
            scrollView = scrollView,
            content = content,
        )
    }

    // ── buildHeader: reusable collapsing header ────────────────────

    /**
     * Build just the collapsing header row: back button + title +
     * optional subtitle + optional [trailing] view. Exposed separately
     * from [assemble] so callers with their own layout structure can
     * reuse just the header.
     */
    fun buildHeader(
        context: Context,
        title: CharSequence,
        subtitle: CharSequence? = null,
        trailing: View? = null,
        onBack: () -> Unit,
    ): HeaderHandle {
        // Round back glyph in a 40 dp circle.
        val backIcon = FrameLayout(context).apply {
            setBackgroundResource(nodomain.freeyourgadget.vitabridge.R.drawable.vb_bg_round_btn)
            // The 2 dp elevation lets the circle cast a small shadow over the header.
            elevation = context.dp(2).toFloat()
            // The circle is decorative; the 48 dp button around it
            // carries the accessibility information.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val backInner = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(context.dp(18), context.dp(18), Gravity.CENTER)
            setImageResource(nodomain.freeyourgadget.vitabridge.R.drawable.ic_vb_back)
            setColorFilter(context.getColor(R.color.vb_ink))
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        backIcon.addView(backInner)
        // Reporting the Button class name makes screen readers announce this plain FrameLayout as
        // a button.
        val backBtn = object : FrameLayout(context) {
            override fun getAccessibilityClassName(): CharSequence = "android.widget.Button"
        }.apply {
            // 48 dp is both the fixed size and the minimum, giving the back control a 48 dp square
            // touch area around the 40 dp circle.
            val size = context.dp(48)
            layoutParams = LinearLayout.LayoutParams(size, size)
            minimumWidth = size
            minimumHeight = size
            isFocusable = true
            isClickable = true
            isEnabled = true
            contentDescription = context.getString(nodomain.freeyourgadget.vitabridge.R.string.vb_settings_back)
            applyRippleForeground(20)
            addView(backIcon, FrameLayout.LayoutParams(context.dp(40), context.dp(40), Gravity.CENTER))
            setOnClickListener { onBack() }
        }

        val titleCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        val titleView = TextView(context).apply {
            text = title
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(context.getColor(R.color.vb_ink))
            maxLines = 1
            // Long titles stay on one line and end with an ellipsis.
            ellipsize = TextUtils.TruncateAt.END
            // Mark as a screen-reader heading so accessibility services
            // can jump to the page title via heading navigation.
            androidx.core.view.ViewCompat.setAccessibilityHeading(this, true)
        }
        val subtitleView = TextView(context).apply {
            textSize = 12.5f
            setTextColor(context.getColor(R.color.vb_ink3))
            setPadding(0, context.dp(2), 0, 0)
            // A null or blank subtitle leaves the view GONE so it takes no space. It is still
            // added so the handle always has a subtitle view, and a caller that sets text later
            // must also make it visible.
            if (subtitle != null && subtitle.isNotBlank()) {
                text = subtitle
            } else {
                visibility = View.GONE
            }
        }
        titleCol.addView(titleView)
        titleCol.addView(subtitleView)

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
            setPadding(context.dp(16), context.dp(6), context.dp(20), context.dp(6))
        }
        header.addView(backBtn)
        // Zero width with weight 1 gives the title column all remaining space, which pushes any
        // trailing view to the end and lets the title ellipsize.
        val titleLp = LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
        ).apply { marginStart = context.dp(8) }
        header.addView(titleCol, titleLp)
        if (trailing != null) {
            val trailLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = context.dp(8) }
            header.addView(trailing, trailLp)
        }

        // Child indexes 0 and 1 depend on titleView and subtitleView being added to titleCol in
        // that order.
        return HeaderHandle(
            header = header,
            titleView = titleCol.getChildAt(0) as TextView,
            subtitleView = titleCol.getChildAt(1) as TextView,
        )
    }

    // ── attach: one-call setup (Activity-based consumers) ──────────

    /**
     * Host [content] inside a CoordinatorLayout + AppBarLayout with the
     * header + scrollable wrapper, apply window insets, and hide the
     * action bar. Returns the [Scaffold] for any follow-up tweaks
     * callers want to apply.
     */
    fun attach(
        activity: AppCompatActivity,
        title: String,
        subtitle: String? = null,
        deferInsetsToCaller: Boolean = false,
        content: LinearLayout = newContent(activity, FLAG_PAD_XL or FLAG_TRAILING_SPACE),
    ): Scaffold {
        val headerHandle = buildHeader(
            context = activity,
            title = title,
            subtitle = subtitle,
            trailing = null,
            onBack = { activity.finish() },
        )
        val scaffold = assemble(
            context = activity,
            headerHandle = headerHandle,
            deferInsetsToCaller = deferInsetsToCaller,
            content = content,
        )
        // The scaffold header takes the place of the action bar, so it is hidden to avoid showing
        // two titles.
        activity.supportActionBar?.hide()
        activity.setContentView(scaffold.root)
        return scaffold
    }

    /**
     * Standard content LinearLayout factory — vertical stack with 20 dp
     * side padding; top and bottom padding chosen by [flags].
     */
    fun newContent(context: Context, flags: Int): LinearLayout {
        // Both flags set, as in attach's default, gives top 4 dp and bottom 36 dp; flags of 0
        // gives 5 dp and 20 dp.
        val padV = if ((flags and FLAG_PAD_XL) != 0) 4 else 5
        val padBottom = if ((flags and FLAG_TRAILING_SPACE) != 0) 36 else 20
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                context.dp(20),
                context.dp(padV),
                context.dp(20),
                context.dp(padBottom),
            )
            // Children may draw shadows and ripples outside the column bounds and into the
            // padding.
            clipChildren = false
            clipToPadding = false
        }
    }
}
