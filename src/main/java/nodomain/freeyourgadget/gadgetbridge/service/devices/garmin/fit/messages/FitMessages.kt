/*
 * The FIT messages read here as types of their own, so callers can pick them out of
 * FitFile.dataRecords: file id (0), sport (12), session (18), record (20) and activity (34).
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages

import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.FileType.FILETYPE
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.RecordData

class FitFileId(fields: MutableMap<Int, Any?>) : RecordData(0, fields) {
    val type: FILETYPE? get() = FILETYPE.fromNum(getFieldByNumber(0, Int::class.javaObjectType))
    val manufacturer: Int? get() = getFieldByNumber(1, Int::class.javaObjectType)
    val product: Int? get() = getFieldByNumber(2, Int::class.javaObjectType)

    /** Seconds since the Unix epoch. */
    val timeCreated: Long? get() = getFieldByNumber(4, Long::class.javaObjectType)
}

class FitSport(fields: MutableMap<Int, Any?>) : RecordData(12, fields)

class FitSession(fields: MutableMap<Int, Any?>) : RecordData(18, fields)

class FitRecord(fields: MutableMap<Int, Any?>) : RecordData(20, fields)

class FitActivity(fields: MutableMap<Int, Any?>) : RecordData(34, fields)
