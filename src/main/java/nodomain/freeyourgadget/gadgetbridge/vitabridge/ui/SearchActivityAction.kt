/*
 * Runs one of two actions for VitaBridgeSettingsSearchActivity, chosen by kind; the search screen
 * uses kind 0 on its empty-results message.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

/**
 * Kind 0 opens the settings search, any other kind clears the query field.
 */
class SearchActivityAction(
    private val activity: VitaBridgeSettingsSearchActivity,
    private val kind: Byte,
) : () -> Unit {
    override fun invoke() {
        when (kind.toInt()) {
            // Kind 0 opens the app's full preference search (SettingsActivity), which this program
            // does not have yet; that branch waits in SearchActivityActionParked.kt.
            0 -> Unit
            else -> {
                // Needs onCreate to have run, since query is lateinit; focus then returns to the
                // emptied field.
                activity.query.text?.clear()
                activity.query.requestFocus()
            }
        }
    }
}
