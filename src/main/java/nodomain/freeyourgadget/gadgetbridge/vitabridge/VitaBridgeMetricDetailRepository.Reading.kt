/*
 * Pairs an integer sample value with a Long second timestamp.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

internal data class Reading(val second: Long, val value: Int)
