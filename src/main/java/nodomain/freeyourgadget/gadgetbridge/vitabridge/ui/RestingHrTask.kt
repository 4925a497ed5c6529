/*
 * Reads a resting heart rate from Health Connect for the given day.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeRestingHrEstimator

internal class RestingHrTask(
    private val context: Context,
    private val dayStartSec: Long,
    private val dayEndSec: Long,
) {
    /**
     * The end bound is pushed one second past dayEndSec, so the day's final second is covered.
     */
    suspend operator fun invoke() =
        VitaBridgeRestingHrEstimator.readHealthConnect(
            context,
            dayStartSec,
            dayEndSec + 1L,
        )
}
