/*
 * Turns the record messages of a FIT file into an activity track: one point per record with a
 * timestamp, position, altitude (enhanced where present), heart rate, cadence and speed.
 */
package nodomain.freeyourgadget.gadgetbridge.model

import java.util.Date
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.FitFile
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitRecord

/**
 * Each FitRecord among the file's data records becomes one point, in the order of dataRecords;
 * messages of other types are skipped.
 */
object FitActivityTrackProvider {
    /**
     * Lets Java code call the method on the class without INSTANCE.
     */
    @JvmStatic
    fun getActivityTrack(summary: BaseActivitySummary, fitFile: FitFile): ActivityTrack =
        ActivityTrack(fitFile.dataRecords.filterIsInstance<FitRecord>().map { record ->
            val lat = record.getFieldByNumber(0, Double::class.javaObjectType)
            // Location is set only when fields 0 and 1 are both present; otherwise it is null, and
            // the point's altitude reads as NaN.
            val lon = record.getFieldByNumber(1, Double::class.javaObjectType)
            // Field 78 is read first, and field 2 only when 78 is absent; with neither, the
            // altitude is NaN.
            val altitude = record.getFieldByNumber(78, Double::class.javaObjectType)
                ?: record.getFieldByNumber(2, Double::class.javaObjectType) ?: Double.NaN
            // The timestamp is taken as epoch seconds and scaled to milliseconds, so 1000 becomes
            // Date(1000000). Missing heart rate, cadence and speed become 0, and speed prefers
            // field 73 over field 6.
            ActivityPoint(
                time = record.getFieldByNumber(253, Long::class.javaObjectType)?.let { Date(it * 1000L) },
                location = if (lat != null && lon != null) GPSCoordinate(lat, lon, altitude) else null,
                heartRate = record.getFieldByNumber(3, Int::class.javaObjectType) ?: 0,
                cadence = record.getFieldByNumber(4, Int::class.javaObjectType) ?: 0,
                speed = (record.getFieldByNumber(73, Float::class.javaObjectType)
                    ?: record.getFieldByNumber(6, Float::class.javaObjectType) ?: 0f),
            )
        })
}
