/*
 * Reads the track points of a GPX file: position, elevation, time and the heart rate, cadence and
 * speed that recording apps put into each point's extensions (any namespace prefix).
 */
package nodomain.freeyourgadget.gadgetbridge.util.gpx

import android.util.Xml
import java.io.ByteArrayInputStream
import java.time.OffsetDateTime
import java.util.Date
import org.xmlpull.v1.XmlPullParser

class GpxTrackPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Date?,
    val heartRate: Int,
    val cadence: Int,
    val speed: Float,
)

class GpxFile(val points: List<GpxTrackPoint>)

object GpxParser {
    /** Whether [bytes] begin like an XML or GPX document (after a UTF-8 byte order mark). */
    @JvmStatic
    fun isGpxFile(bytes: ByteArray): Boolean {
        val head = String(bytes, 0, minOf(bytes.size, 16), Charsets.UTF_8).removePrefix("\uFEFF")
        return head.startsWith("<?xml") || head.startsWith("<gpx")
    }

    /** The document's track points, or null when it is not well-formed XML. */
    @JvmStatic
    fun parseGpx(bytes: ByteArray): GpxFile? = runCatching {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(ByteArrayInputStream(bytes), null)
        val points = ArrayList<GpxTrackPoint>()
        var lat = 0.0
        var lon = 0.0
        var values = HashMap<String, String>()
        var inPoint = false
        var tag = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val name = parser.name?.substringAfter(':')?.lowercase()
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    tag = name.orEmpty()
                    if (tag == "trkpt") {
                        inPoint = true
                        values = HashMap()
                        lat = parser.getAttributeValue(null, "lat").toDouble()
                        lon = parser.getAttributeValue(null, "lon").toDouble()
                    }
                }
                XmlPullParser.TEXT -> if (inPoint && parser.text.isNotBlank()) values[tag] = parser.text.trim()
                XmlPullParser.END_TAG -> if (name == "trkpt") {
                    inPoint = false
                    points.add(GpxTrackPoint(
                        latitude = lat,
                        longitude = lon,
                        altitude = values["ele"]?.toDoubleOrNull() ?: Double.NaN,
                        time = values["time"]?.let { runCatching { Date.from(OffsetDateTime.parse(it).toInstant()) }.getOrNull() },
                        heartRate = (values["hr"] ?: values["heartrate"])?.toDoubleOrNull()?.toInt() ?: 0,
                        cadence = (values["cad"] ?: values["cadence"])?.toDoubleOrNull()?.toInt() ?: 0,
                        speed = values["speed"]?.toFloatOrNull() ?: 0f,
                    ))
                }
            }
        }
        GpxFile(points)
    }.getOrNull()
}
