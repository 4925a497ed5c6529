/*
 * A labelled stat cell whose value may be null while its label is required.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

data class MetricStatCell(
    val value: String?,
    val label: String
)
