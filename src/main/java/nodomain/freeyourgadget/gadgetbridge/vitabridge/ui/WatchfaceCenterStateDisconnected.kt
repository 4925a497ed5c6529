/*
 * Singleton watchface center state that overrides only toString, printing "Disconnected".
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

data object WatchfaceCenterStateDisconnected : WatchfaceCenterState() {
    override fun toString(): String = "Disconnected"
}
