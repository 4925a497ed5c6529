/*
 * Groups a period's section title, span label, KPI cells and a verdict split into three parts.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

data class MetricPeriodSummary(
    val sectionTitle: String,
    val spanLabel: String,
    val kpis: List<MetricKpiCell>,
    val verdictPrefix: String,
    val verdictHighlight: String,
    val verdictSuffix: String
)
