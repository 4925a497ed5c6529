/*
 * Holds one night's sleep summary: a total, its stage blocks, main-stage blocks and awake count.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

internal data class Night(
    val total: Int,
    val stages: List<VitaBridgeMetricDetailRunnable.StageBlock>,
    val mainStages: List<VitaBridgeMetricDetailRunnable.StageBlock>,
    val awakeCount: Int,
)
