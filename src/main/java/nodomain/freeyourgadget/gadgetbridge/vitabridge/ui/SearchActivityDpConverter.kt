/*
 * Maps an integer through BuildCompat.Api30Impl.dp for the held activity, giving the same result
 * for every kind.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.core.os.BuildCompat

class SearchActivityDpConverter(
    private val activity: VitaBridgeSettingsSearchActivity,
    private val kind: Byte,
) : (Int) -> Int {
    override fun invoke(unit: Int): Int =
        when (kind.toInt()) {
            0 -> {
                BuildCompat.Api30Impl.dp(activity, unit)
            }
            else -> {
                BuildCompat.Api30Impl.dp(activity, unit)
            }
        }
}
