/*
 * Handles a tap on a piece of text in one of two ways, fixed by the constructor that was used. The
 * fragment constructor sets classId 0, so the text is shared. The context-only constructor sets
 * classId 1, so the text is shown in a dialog.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.view.View

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeTodayFragmentTextClickListener : View.OnClickListener {
    private val classId: Byte
    private val context: Context
    private val s: String

    constructor(context: Context, s: String) {
        classId = 1
        this.context = context
        this.s = s
    }

    constructor(fragment: VitaBridgeTodayFragment, context: Context, s: String) {
        classId = 0
        this.context = context
        this.s = s
    }

    override fun onClick(view: View) {
        val context2: Context = context
        val s: String = s
        if (classId.toInt() == 0) {
            VitaBridgeTodayFragment.shareText(context2, s)
        } else {
            // The dialog uses the Health Connect settings title, shows the text as its message,
            // and has an OK button with no listener that simply closes it.
            MaterialAlertDialogBuilder(context2)
                .setTitle(R.string.healthconnect_settings)
                .setMessage(s)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }
}
