/*
 * Bundles the views of one configured bottom-sheet dialog into a single immutable handle, so
 * callers can fill the body and then display it. The handle builds no views itself, and its only
 * behaviour is passing show through to the dialog.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomsheet.BottomSheetDialog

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
}
