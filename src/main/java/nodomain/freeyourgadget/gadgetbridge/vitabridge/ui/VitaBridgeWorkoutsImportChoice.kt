/*
 * Acts on the row index chosen in the import sheet built by VitaBridgeWorkoutsAction. Row
 * 0 opens the document picker, and row 1 either opens the folder-tree picker or shows a second
 * action list for the configured folder. The three flags are snapshots taken when the sheet was
 * built, not values read at the time of the tap.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import nodomain.freeyourgadget.vitabridge.R

/** Handles the choice made in the import sheet. */
class VitaBridgeWorkoutsImportChoice(
    @JvmField val fragment: VitaBridgeWorkoutsFragment,
    @JvmField val folderConfigured: Boolean,
    @JvmField val folderName: String?,
    @JvmField val hasReadPermission: Boolean
) : (Int) -> Unit {

    override fun invoke(intValue: Int) {
        val vitaBridgeWorkoutsFragment = fragment
        // Only indexes 0 and 1 are handled; any other index does nothing.
        if (intValue == 0) {
            // The single MIME pattern lets the user pick files of any type.
            vitaBridgeWorkoutsFragment.openDocumentsLauncher.launch(arrayOf("*/*"))
        } else if (intValue == 1) {
            if (!folderConfigured) {
                // A null argument opens the tree picker with no starting location.
                vitaBridgeWorkoutsFragment.openTreeLauncher.launch(null)
            } else {
                // An empty string stands in for a missing name, so the formatted subtitle still
                // gets its argument.
                val displayName = folderName ?: ""
                val context: Context? = vitaBridgeWorkoutsFragment.context
                if (context != null) {
                    // Without read access the folder can only be reselected or disabled
                    val list = if (hasReadPermission) {
                        listOf(
                            VitaBridgeDialogs.ChoiceItem(vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_scan_now), vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_scan_now_sub, displayName)),
                            VitaBridgeDialogs.ChoiceItem(vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_change), vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_change_sub)),
                            VitaBridgeDialogs.ChoiceItem(vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_disable), vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_disable_sub))
                        )
                    } else {
                        listOf(
                            VitaBridgeDialogs.ChoiceItem(vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_reselect), vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_reselect_sub)),
                            VitaBridgeDialogs.ChoiceItem(vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_disable), vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_disable_sub))
                        )
                    }
                    val string = vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_actions_title)
                    VitaBridgeDialogs.showActionList(context, string, list) { vitaBridgeWorkoutsFragment.onInboxFolderAction(it, hasReadPermission) }
                }
            }
        }
    }
}
