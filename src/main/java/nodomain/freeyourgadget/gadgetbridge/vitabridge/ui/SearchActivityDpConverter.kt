/*
 * Maps an integer through VitaBridgeUi.dp for the held activity, giving the same result
 * for every kind.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui


class SearchActivityDpConverter(
    private val activity: VitaBridgeSettingsSearchActivity,
    private val kind: Byte,
) : (Int) -> Int {
    override fun invoke(unit: Int): Int =
        when (kind.toInt()) {
            0 -> {
                VitaBridgeUi.dp(activity, unit)
            }
            else -> {
                VitaBridgeUi.dp(activity, unit)
            }
        }
}
