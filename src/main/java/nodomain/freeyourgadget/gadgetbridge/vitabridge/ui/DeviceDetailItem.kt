/*
 * Holds one label with its value as a pair for display.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

data class DeviceDetailItem(
    val label: String,
    val value: String,
)
