/*
 * Builds the overview welcome page in code: a headline, then a card with three stages (devices,
 * health, export) in a row linked by arrows, then a card with two feature rows split by a divider.
 * onCreateView creates the WelcomePage root, and onViewCreated fills it. The private helpers add
 * each stage and arrow straight into the row they are given. The two cards are stacked 20dp and
 * 12dp below what comes before them.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.addDivider
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.dp

import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeWelcomeOverviewFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = WelcomePage(requireContext(), R.id.vb_welcome_overview_scroll)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast holds because onCreateView always returns a WelcomePage.
        val page = view as WelcomePage
        page.headline(R.string.vb_welcome_overview_title, R.string.vb_welcome_overview_lede)

        // Stages get equal weight and the arrows have a fixed 16dp width, so the three stages
        // split whatever width is left evenly.
        val path = card(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addStage(this, requireContext(), R.drawable.ic_devices_wearables, R.string.vb_welcome_stage_devices, R.string.vb_welcome_stage_devices_detail, R.color.vb_leaf_tint)
            addArrow(requireContext(), this)
            addStage(this, requireContext(), R.drawable.ic_health, R.string.vb_welcome_stage_health, R.string.vb_welcome_stage_health_detail, R.color.vb_teal_tint)
            addArrow(requireContext(), this)
            addStage(this, requireContext(), R.drawable.ic_file_export, R.string.vb_welcome_stage_export, R.string.vb_welcome_stage_export_detail, R.color.vb_cloud_tint)
        }
        page.add(path, top = 20)

        val behavior = card(requireContext()).apply {
            addView(feature(context, R.drawable.ic_dashboard, R.string.vb_welcome_today, R.string.vb_welcome_today_detail))
            addDivider()
            addView(feature(context, R.drawable.ic_notifications, R.string.vb_welcome_notifications, R.string.vb_welcome_notifications_detail))
        }
        page.add(behavior, top = 12)
    }

    private companion object {
        fun addStage(
            parent: LinearLayout,
            context: Context,
            iconRes: Int,
            labelRes: Int,
            detailRes: Int,
            tintRes: Int,
        ) {
            val stage = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // The icon tile is a fixed 46dp square, so every stage's icon row is the same
                // height whatever its text.
                addView(iconTile(context, iconRes, tintRes, 23), LinearLayout.LayoutParams(context.dp(46), context.dp(46)))
                // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the label spans the stage's full
                // width and centers its text 8dp below the icon.
                addView(
                    label(context, labelRes, 13, R.color.vb_ink, true).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(8) },
                )
                addView(
                    label(context, detailRes, 11, R.color.vb_ink3, false).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(2) },
                )
            }
            // Width 0 with weight 1 gives each stage an equal share of the row. TOP gravity keeps
            // the icons aligned when one stage's detail wraps to more lines than the others.
            parent.addView(stage, LinearLayout.LayoutParams(0, -2, 1f).apply { gravity = Gravity.TOP })
        }

        fun addArrow(context: Context, parent: LinearLayout) {
            val arrow = ImageView(context).apply {
                setImageResource(R.drawable.ic_arrow_forward)
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.vb_teal_ink))
                // Flips the arrow horizontally in right-to-left layouts so it still points from
                // one stage to the next.
                scaleX = if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1f else 1f
                // The arrow is decorative, so screen readers skip it and read only the stage
                // labels.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            parent.addView(arrow, LinearLayout.LayoutParams(context.dp(16), context.dp(16)).apply {
                gravity = Gravity.TOP
                // A 15dp margin plus half of the 16dp arrow puts the arrow's center at 23dp, the
                // middle of the 46dp icon tile.
                topMargin = context.dp(15)
            })
        }
    }
}
