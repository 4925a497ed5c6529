/*
 * The privacy card of the permissions page: a heading, a summary and two action pills (GitHub
 * and the privacy policy) that sit side by side, or stacked at large font scales.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.LinearLayout
import nodomain.freeyourgadget.gadgetbridge.activities.welcome.Constants
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgePrivacyCard {
    const val ACTION_GITHUB = 0
    const val ACTION_POLICY = 1

    /** A row of the action pills, or a column when [stacked], [spacing] dp below the summary. */
    private fun createActionGroup(context: Context, stacked: Boolean, spacing: Int) = LinearLayout(context).apply {
        orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        setPadding(0, context.dp(spacing), 0, 0)
    }

    /** Opens the repository ([ACTION_GITHUB]) or the privacy policy in its documents folder in a browser. */
    private fun actionClickListener(context: Context, action: Int): () -> Unit = {
        val repository = Constants.URI_VITABRIDGE_REPOSITORY
        val uri = if (action == ACTION_GITHUB) repository
            else repository.buildUpon().appendPath(Constants.DOCUMENTS_FOLDER).appendPath("privacy-policy.md").build()
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
    }

    /**
     * Returns an outer column holding a single card. The card has a heading, a summary label and two
     * action pills whose layout depends on the font scale.
     */
    fun create(context: Context): LinearLayout {
        val content = VitaBridgeDialogs.column(context).apply {
          setPadding(context.dp(16), context.dp(14), context.dp(16), context.dp(14))
          addView(VitaBridgeDialogs.heading(context, context.getText(R.string.vb_permissions_privacy_title)))
          addView(VitaBridgeDialogs.label(
              context,
              context.getText(R.string.vb_permissions_privacy_summary),
              13f,
              R.color.vb_ink2,
              false,
          ).apply {
            setPadding(0, context.dp(6), 0, context.dp(10))
            setLineSpacing(context.dp(2).toFloat(), 1f)
          })
          // Large font scales stack the two actions vertically instead of side by side.
          val stacked = context.resources.configuration.fontScale >= 1.5f
          addView(createActionGroup(context, stacked = stacked, spacing = 16).apply {
            addView(
                VitaBridgeDialogs.actionPill(
                    context,
                    context.getText(R.string.vb_permissions_privacy_github),
                    actionClickListener(context, ACTION_GITHUB),
                ),
                if (stacked) {
                  // When stacked, each pill takes the full width, and only the first pill gets an 8dp
                  // gap below it.
                  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = context.dp(8)
                  }
                } else {
                  // Side by side, both pills have width 0 and weight 1 so they split the row evenly,
                  // with an 8dp gap after the first.
                  LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = context.dp(8)
                  }
                },
            )
            addView(
                VitaBridgeDialogs.actionPill(
                    context,
                    context.getText(R.string.vb_permissions_privacy_policy),
                    actionClickListener(context, ACTION_POLICY),
                ),
                if (stacked) {
                  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                } else {
                  LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                },
            )
          })
        }
        return VitaBridgeDialogs.column(context).apply {
          addView(VitaBridgeDialogs.card(context, content))
        }
      }
}
