/*
 * Bundles the views of one configured bottom-sheet dialog into a single immutable handle, so
 * callers can fill the body and then display it. The handle builds no views itself, and its only
 * behaviour is passing show through to the dialog. create builds the sheet: a header with the
 * title, the optional subtitle and primary action, and a scrolling body.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomsheet.BottomSheetDialog

import nodomain.freeyourgadget.vitabridge.R

/**
 * Shared bottom-sheet chrome: header and scroll shell.
 */
internal class VitaBridgeBottomSheet {

    /**
     * A configured sheet. [dialog] hosts [root], [body] holds the content widgets, and
     * [scroller], [header], [titleView] and [subtitleView] may be absent. [show] displays
     * the dialog.
     */
    data class SheetHandle(
        val dialog: BottomSheetDialog,
        val root: LinearLayout,
        val body: LinearLayout,
        val scroller: NestedScrollView?,
        val header: LinearLayout?,
        val titleView: TextView?,
        val subtitleView: TextView?,
    ) {
        /**
         * Passes straight to the dialog and does not attach or check any of the handle's views.
         */
        fun show() {
            dialog.show()
        }
    }

    companion object {
        /**
         * A sheet titled [title]. [onCancelAttempt] is asked before a back press or an outside
         * tap closes the sheet; returning true keeps it open.
         */
        fun create(
            context: Context,
            title: String,
            subtitle: String? = null,
            primaryAction: View? = null,
            onCancelAttempt: (() -> Boolean)? = null,
        ): SheetHandle {
            val dp = { value: Int -> VitaBridgeUi.dp(context, value) }
            val dialog = object : BottomSheetDialog(context) {
                override fun cancel() {
                    if (onCancelAttempt?.invoke() != true) super.cancel()
                }
            }
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(16))
                setBackgroundColor(context.getColor(R.color.vb_surface))
            }
            val titleView = TextView(context).apply {
                text = title
                textSize = 18f
                setTypeface(null, Typeface.BOLD)
                setTextColor(context.getColor(R.color.vb_ink))
            }
            val subtitleView = subtitle?.let {
                TextView(context).apply {
                    text = it
                    textSize = 13f
                    setTextColor(context.getColor(R.color.vb_ink2))
                }
            }
            val titles = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(titleView)
                subtitleView?.let { addView(it) }
            }
            val header = LinearLayout(context).apply {
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, 0, 0, dp(8))
                addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                primaryAction?.let { addView(it) }
            }
            val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val scroller = NestedScrollView(context).apply { addView(body) }
            root.addView(header)
            root.addView(scroller)
            dialog.setContentView(root)
            return SheetHandle(dialog, root, body, scroller, header, titleView, subtitleView)
        }
    }
}

/** Shows [content] in this sheet, on the sheets' surface colour. */
fun BottomSheetDialog.applyVitaBridgeBottomSheet(content: View) {
    content.setBackgroundColor(context.getColor(R.color.vb_surface))
    setContentView(content)
}
