/*
 * Chooses a resting heart rate in bpm from three sources, in order: a sensor value, a
 * caller-supplied reader, and a low percentile of a fallback series. A source is used only if its
 * value is valid. readHealthConnect is one possible reader: it checks the read permission, pages
 * through RestingHeartRateRecord entries in a time window and returns the most recent valid one.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import org.slf4j.LoggerFactory

object VitaBridgeRestingHrEstimator {
    private val log = LoggerFactory.getLogger(VitaBridgeRestingHrEstimator::class.java)

    /**
     * Inclusive range, so 0, negative values and anything above 300 are rejected everywhere in
     * this object.
     */
    private fun Int.isValid(): Boolean {
        return (1..300).contains(this)
    }

    /** Whether [bpm] is a heart rate this estimator accepts. */
    @JvmName("isValidBpm")
    fun isValid(bpm: Int): Boolean = bpm.isValid()

    /**
     * The reader is invoked only when the sensor value is null or invalid. The result is null when
     * all three sources yield nothing valid.
     */
    suspend fun resolve(
        sensorRestingHrBpm: Int?,
        healthConnectReader: suspend () -> Int?,
        fallbackHrValues: List<Int>,
    ): Int? {
        if (sensorRestingHrBpm != null && sensorRestingHrBpm.isValid()) {
            return sensorRestingHrBpm
        }
        val hc = healthConnectReader()?.takeIf { it.isValid() }
        if (hc != null) return hc
        val f = fallbackHrValues.filter { it.isValid() }
        return rollingLow10th(f)
    }

    /**
     * startS and endS are epoch seconds. Returns null when there is no client, the permission is
     * not granted, no record is valid, or any non-cancellation exception occurs.
     */
    suspend fun readHealthConnect(context: Context, startS: Long, endS: Long): Int? {
        try {
            val perm = HealthPermission.getReadPermission(RestingHeartRateRecord::class)
            val c = healthConnectInit(context) ?: return null
            val g = c.permissionController.getGrantedPermissions()
            if (perm !in g) return null
            val range = TimeRangeFilter.between(
                Instant.ofEpochSecond(startS),
                Instant.ofEpochSecond(endS),
            )
            var best: RestingHeartRateRecord? = null
            var page = c.readRecords(
                ReadRecordsRequest(
                    recordType = RestingHeartRateRecord::class,
                    timeRangeFilter = range,
                ),
            )
            // Follows pageToken until it is null and keeps the valid record with the latest time.
            // Because the comparison is a strict greater-than, the first record seen wins a tie.
            while (true) {
                for (rec in page.records) {
                    if (!rec.beatsPerMinute.toInt().isValid()) {
                        continue
                    }
                    if (best == null || rec.time > best.time) {
                        best = rec
                    }
                }
                val t = page.pageToken
                if (t == null) {
                    break
                }
                page = c.readRecords(
                    ReadRecordsRequest(
                        recordType = RestingHeartRateRecord::class,
                        timeRangeFilter = range,
                        pageToken = t,
                    ),
                )
            }
            return best?.beatsPerMinute?.toInt()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Unable to read resting heart rate from Health Connect", e)
            return null
        }
    }

    // Linearly interpolated 10th percentile of the valid values
    private fun rollingLow10th(fallbackHrSeries: List<Int>): Int? {
        val values = fallbackHrSeries.map { it }.filter { it.isValid() }.sorted()
        if (values.isEmpty()) {
            return null
        }
        // Example: for the sorted values [50,55,60,62,70,80], ix=0.5, lo=0 and hi=1, giving
        // 50+0.5*5=52.5, which roundToInt makes 53.
        val ix = 0.1 * (values.size - 1)
        val lo = ix.toInt()
        // Clamping keeps hi in bounds for a single value: ix=0, lo=hi=0, and that value is
        // returned unchanged.
        val hi = (lo + 1).coerceAtMost(values.size - 1)
        return (
            values[lo] + (ix - lo) * (values[hi] - values[lo])
            ).roundToInt()
    }
}
