/*
 * Summarises readings as the latest value, mean, minimum, maximum and sample count.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

internal data class Vitals(val latest: Int, val mean: Float, val min: Int, val max: Int, val count: Int)
