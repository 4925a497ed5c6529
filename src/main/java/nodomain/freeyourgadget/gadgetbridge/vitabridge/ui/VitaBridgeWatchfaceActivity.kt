/*
 * Data record of an id, a remove flag and an optional removeAfterSwitch string.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

data class Change(val id: String, val remove: Boolean, val removeAfterSwitch: String?)
