/*
 * Describes one checklist row: its texts, whether it passes (ok), a required primary action and an
 * optional secondary one.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

data class CheckItem(
    val title: String,
    val subtitle: String,
    val ok: Boolean,
    val actionLabel: String,
    val extraTip: String? = null,
    val secondaryActionLabel: String? = null,
    val onSecondaryAction: (() -> Unit)? = null,
    val onAction: () -> Unit,
)
