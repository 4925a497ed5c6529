/*
 * Stores what a FIT file of a device holds: an activity file becomes an imported workout, and
 * the raw sleep minutes of a sleep data file are buffered and their settled nights estimated
 * (RawSleepNights). A raw sleep minute is message 274 with its time (field 253), movement
 * (field 0, hundredths) and heart rate (field 1); a minute without movement was not measured.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit

import android.content.Context
import java.io.File
import java.io.IOException
import java.time.Instant
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.FileType.FILETYPE
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitFileId
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepMinute
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepMinuteKind
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.ImportResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeImportedWorkoutStore
import org.slf4j.LoggerFactory

class FitImporter(private val context: Context, private val device: GBDevice) {

    /** Throws when the file can't be read or stored; [signalFinish] tells the screens of the new data. */
    fun importFile(file: File, signalFinish: Boolean) {
        val bytes = file.readBytes()
        val fit = FitFile.parseIncoming(bytes)
        val type = fit.dataRecords.filterIsInstance<FitFileId>().firstOrNull()?.type
        when (type) {
            FILETYPE.ACTIVITY -> {
                val result = VitaBridgeImportedWorkoutStore.importBytes(context, bytes, file.name)
                if (result is ImportResult.Invalid) throw IOException(result.reason)
            }
            FILETYPE.SLEEP_DATA -> {
                val minutes = fit.dataRecords.filter { it.globalMessageNumber == RAW_SLEEP_MINUTE }.mapNotNull { record ->
                    val time = record.getFieldByNumber(253, Long::class.javaObjectType) ?: return@mapNotNull null
                    val movement = record.getFieldByNumber(0, Int::class.javaObjectType)
                    SleepMinute(
                        Instant.ofEpochSecond(time),
                        if (movement == null) SleepMinuteKind.UNMEASURABLE else SleepMinuteKind.RAW,
                        (movement ?: 0) / 100f,
                        record.getFieldByNumber(1, Int::class.javaObjectType),
                    )
                }
                GBApplication.acquireDB().use { importMinutes(device, it.daoSession, context, minutes) }
            }
            else -> LOG.info("Nothing stored from a FIT file of type {}", type)
        }
        if (signalFinish) GB.signalActivityDataFinish(device)
    }

    private companion object {
        val LOG = LoggerFactory.getLogger(FitImporter::class.java)
        const val RAW_SLEEP_MINUTE = 274
    }
}
