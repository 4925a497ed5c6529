/*
 * The numbers of a stored workout summary (its summaryData JSON): each entry is either a plain
 * number or an object with a "value".
 */
package nodomain.freeyourgadget.gadgetbridge.model

import org.json.JSONObject

class ActivitySummaryData(private val json: JSONObject) {
    fun has(key: String): Boolean = json.has(key)

    /** The number under [key], or [defaultValue] when there is none. */
    fun getNumber(key: String, defaultValue: Number): Number = when (val entry = json.opt(key)) {
        is Number -> entry
        is JSONObject -> entry.optDouble("value", defaultValue.toDouble())
        is String -> entry.toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/** Turns a device's raw workout summary into its summaryData; the devices here store it ready. */
fun interface ActivitySummaryParser {
    fun parseBinaryData(summary: nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary): nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
}

/** The summaryData of [summary] after [parser] read it, or null when it holds none. */
class ActivitySummaryJsonSummary(parser: ActivitySummaryParser?, summary: nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary) {
    val summaryData: ActivitySummaryData? =
        (parser?.parseBinaryData(summary) ?: summary).summaryData?.takeIf { it.isNotBlank() }?.let { ActivitySummaryData(JSONObject(it)) }
}
