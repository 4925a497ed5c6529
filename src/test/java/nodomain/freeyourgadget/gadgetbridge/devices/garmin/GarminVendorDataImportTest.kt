/*
 * Builds a Garmin account export in memory and drives GarminVendorDataImporter with it, both
 * directly and through the import screen reached from a device's sheet. The export is a zip
 * holding an inner zip of FIT files, a hydration log and a device list. The direct test checks
 * per-device and app-level scan counts, per-item import results, that a repeated import skips
 * stored hydration, and the sleep events and estimated stages written to the database. Another
 * test calls SleepStageEstimator directly on synthetic minutes. export() builds fresh bytes on
 * each call, so each scan and import reads its own stream.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.garmin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.activities.vendorimport.VendorDataImportActivity
import nodomain.freeyourgadget.gadgetbridge.devices.GarminEstimatedSleepStageSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.enums.SleepLevel
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepEstimatorConfig
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepMinute
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepMinuteKind
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepStageEstimator
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorDataCategory
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorDataCategory.HYDRATION
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorDataCategory.SLEEP
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorImportItemResult
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorImportItemResult.IMPORTED
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorImportItemResult.SKIPPED
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorImportSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import nodomain.freeyourgadget.vitabridge.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A Garmin account export: scanned per device, then a device's sleep and hydration imported. */
@RunWith(RobolectricTestRunner::class)
class GarminVendorDataImportTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * Start of the synthetic night; it is also the file-id time written into every generated FIT
     * file.
     */
    private val night = Instant.parse("2024-05-01T22:00:00Z")

    /** A FIT file of one file-id message and then messages (global number, [field, base type, value]). */
    private fun fit(type: Int, serial: Long, vararg messages: Pair<Int, List<Triple<Int, Int, Long>>>): ByteArray {
        // Fixed-size scratch buffer of which only the bytes up to its position are kept. The body
        // must stay under 200,000 bytes; sleepFile's 540 messages of 23 bytes each come to about
        // 12,400.
        val body = ByteBuffer.allocate(200_000).order(ByteOrder.LITTLE_ENDIAN)
        // Turns an Instant into FIT time by subtracting a fixed offset from its Unix seconds.
        val fitTime = { t: Instant -> t.epochSecond - 631_065_600L }
        // The file-id message comes first, with the given type and serial. In the caller's
        // messages, any field 253 value is taken as Unix seconds, converted to FIT time and
        // written as a 4-byte value.
        val all = listOf(0 to listOf(Triple(0, 0x00, type.toLong()), Triple(1, 0x84, 1L), Triple(2, 0x84, 3113L),
            Triple(3, 0x8C, serial), Triple(4, 0x86, fitTime(night)))) + messages.map { (n, f) ->
            n to f.map { if (it.first == 253) Triple(253, 0x86, fitTime(Instant.ofEpochSecond(it.third))) else it } }
        // Each message is written as a definition record for local type 0, followed at once by its
        // data record. Every message therefore redefines the layout, and no two layouts are ever
        // active together.
        for ((global, fields) in all) {
            body.put(0x40).put(0).put(0).putShort(global.toShort()).put(fields.size.toByte())
            // Each field is described by its number, its byte size from size() and its base type.
            fields.forEach { body.put(it.first.toByte()).put(size(it.second).toByte()).put(it.second.toByte()) }
            body.put(0)
            // Each value is written little-endian and cut to the width size() gives its base type.
            fields.forEach { when (size(it.second)) { 1 -> body.put(it.third.toByte()); 2 -> body.putShort(it.third.toShort()); else -> body.putInt(it.third.toInt()) } }
        }
        // The 14-byte header records its own size and the body length and carries the .FIT tag;
        // the body follows directly after it.
        val header = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).put(14).put(0x10).putShort(2100)
            .putInt(body.position()).put(".FIT".toByteArray()).putShort(0)
        return header.array() + body.array().copyOf(body.position())
    }

    /**
     * Byte width per base type: 0x84 takes 2 bytes, 0x86 and 0x8C take 4, and anything else takes
     * 1.
     */
    private fun size(baseType: Int) = when (baseType) { 0x84 -> 2; 0x86, 0x8C -> 4; else -> 1 }

    /**
     * Writes each entry, in order, into an in-memory zip; export() also uses it to nest one zip
     * inside another.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() } }
    }.toByteArray()

    /** A night: an hour awake, seven hours still asleep with the heart rate in 90-minute cycles, an hour awake. */
    private fun sleepFile(): ByteArray = fit(74, 3999000111L, *(0 until 540).map { m ->
        val awake = m < 60 || m >= 480
        // Asleep minutes cycle every 90 minutes through 30-minute runs at 50, 56 and 64 bpm. For
        // example, minute 60 gives 50, minute 95 gives 56, minute 125 gives 64, and minute 150 is
        // back at 50.
        val rate = if (awake) 70L else listOf(50L, 56L, 64L)[((m - 60) % 90) / 30]
        // Each minute is a message 274 holding its time, field 0 (300 while awake, 0 while still)
        // and the heart rate in field 1.
        274 to listOf(Triple(253, 0x86, night.epochSecond + m * 60L), Triple(0, 0x84, if (awake) 300L else 0L), Triple(1, 0x02, rate))
    }.toTypedArray())

    private fun export(): ByteArray {
        // Only the first entry names the exported watch (3999000111). The second names device 42,
        // and the third has no deviceId, so the scan counts it at app level.
        val hydration = """[
            {"hydrationSource":"GARMIN_DEVICE","deviceId":3999000111,"calendarDate":"2024-05-02","timestampLocal":"2024-05-02T08:30:00.0","valueInML":250.5},
            {"hydrationSource":"GARMIN_DEVICE","deviceId":42,"calendarDate":"2024-05-02","timestampLocal":"2024-05-02T09:00:00.0","valueInML":100.0},
            {"hydrationSource":"GARMIN_GCM","calendarDate":"2024-05-02","timestampLocal":"2024-05-02T12:00:00.0","valueInML":300.0}]"""
        // Device 3999000111 has a display name; device 42 has none.
        val devices = """[{"unitId":3999000111,"productDisplayName":"Forerunner 945"},{"unitId":42}]"""
        // The FIT files sit in an inner zip. sleep.fit carries the watch's serial, and weight.FIT
        // is a type-9 file carrying serial 42.
        return zip(
            "DI_CONNECT/DI-Connect-Uploaded-Files/UploadedFiles_0-_Part1.zip" to zip("a/sleep.fit" to sleepFile(), "b/weight.FIT" to fit(9, 42L)),
            "DI_CONNECT/DI-Connect-Aggregator/HydrationLogFile_2024-05-01_2024-06-01.json" to hydration.toByteArray(),
            "DI_CONNECT/DI-Connect-Device/devicesandcontent.json" to devices.toByteArray(),
        )
    }

    @Test
    fun exportIsScannedAndADevicesSleepAndHydrationImported() = runBlocking {
        val importer = GarminVendorDataImporter()
        // Devices are keyed by their serials as strings, and the watch's entry is matched to its
        // row in the device list.
        val scanned = importer.scan(app, ByteArrayInputStream(export()))
        val watch = scanned.devices.single { it.id == "3999000111" }
        assertEquals("FORERUNNER_945", watch.name)
        assertEquals("Forerunner 945", watch.serialNumber)
        assertEquals(DeviceType.GARMIN, watch.deviceType)
        // Only sleep.fit counts for the watch. Device 42's weight.FIT counts as OTHER, and the one
        // hydration entry without a deviceId counts at app level.
        assertEquals(mapOf(SLEEP to 1), watch.counts)
        assertEquals(mapOf(VendorDataCategory.OTHER to 1), scanned.devices.single { it.id == "42" }.counts)
        assertEquals(mapOf(HYDRATION to 1), scanned.appCounts)

        val device = GBDevice("00:00:00:00:39:99", "Forerunner 945", null, DeviceType.GARMIN)
        app.deviceManager.add(device)
        val results = ArrayList<Pair<VendorDataCategory, VendorImportItemResult>>()
        // Imports for the watch, asking for sleep and hydration, with hydration also in the third
        // set. Every reported item is collected in order.
        val selection = VendorImportSelection("3999000111", setOf(SLEEP, HYDRATION), setOf(HYDRATION))
        importer.importData(app, device, ByteArrayInputStream(export()), selection) { c, r -> results.add(c to r) }
        // One sleep file and two hydration entries are reported: the watch's 250.5 ml and the
        // app-level 300 ml. Device 42's 100 ml is not reported.
        assertEquals(listOf(SLEEP to IMPORTED, HYDRATION to IMPORTED, HYDRATION to IMPORTED), results)
        // A second import stores no hydration twice
        results.clear()
        importer.importData(app, device, ByteArrayInputStream(export()), selection) { c, r -> results.add(c to r) }
        // Sleep is reported as imported again, while both hydration entries are recognised as
        // already stored.
        assertEquals(listOf(SLEEP to IMPORTED, HYDRATION to SKIPPED, HYDRATION to SKIPPED), results)

        GBApplication.acquireDB().use { db ->
            val session = db.daoSession
            // 250.5 + 300 = 550.5 ml, so each hydration entry is stored once despite the two
            // imports, and device 42's 100 ml stays out.
            assertEquals(550.5, device.deviceCoordinator.getHydrationSampleProvider(device, session)!!.getDayTotal(19845), 0.01)
            // The night was estimated once: one start and one stop, stages from about 23:00 to 06:00
            val events = session.garminEventSampleDao.loadAll().filter { it.data == -2L }
            assertEquals(listOf(0, 1), events.sortedBy { it.timestamp }.map { it.eventType })
            val onset = Instant.ofEpochMilli(events.minOf { it.timestamp })
            // The onset must fall 60 to 65 minutes after the file starts, close to the first still
            // minute at minute 60. On failure, the assertion message shows the actual onset.
            assertTrue(onset.toString(), onset >= night.plusSeconds(3600) && onset <= night.plusSeconds(3900))
            val stages = GarminEstimatedSleepStageSampleProvider(device, session).getAllSamples(0, Long.MAX_VALUE)
            assertTrue(stages.map { it.stage }.containsAll(listOf(SleepLevel.DEEP.num, SleepLevel.LIGHT.num, SleepLevel.REM.num)))
            // The last stage sample shares its timestamp with the later of the two events.
            assertEquals(events.maxOf { it.timestamp }, stages.maxOf { it.timestamp })
        }
    }

    @Test
    fun sleepStageThresholdsAreTakenOverTheStillMinutes() {
        // 100 still minutes at 50-59 bpm, then 20 restless but asleep minutes at 90 bpm
        val minutes = (0 until 120).map { m ->
            SleepMinute(night.plusSeconds(m * 60L), SleepMinuteKind.RAW, if (m < 100) 0f else 0.5f, if (m < 100) 50 + m % 10 else 90)
        }
        val segment = SleepStageEstimator.of(minutes)!!
        val cfg = SleepEstimatorConfig()
        // The whole 120-minute span forms one block, scored for sleep and wake with the default
        // config.
        val session = SleepStageEstimator.sessionOf(segment, SleepStageEstimator.scoreSleepWake(segment, cfg), SleepStageEstimator.Block(0, 120), cfg)
        // 57 lies within the still minutes' 50-59 bpm range, so the 90 bpm minutes do not move the
        // threshold.
        assertEquals(57f, session.remThreshold, 0f)
    }

    /**
     * Depth-first list of a view and all its descendants, with the view itself first.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun idleUntil(done: () -> Boolean) {
        // Polls up to 200 times, 50 ms apart, running the main looper between polls. It gives up
        // quietly after about 10 s and leaves it to the caller's assertion to fail.
        repeat(200) { if (done()) return; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun importScreenFromTheDeviceSheetImportsTheChosenDevice() {
        val device = GBDevice("C4:E2:00:00:39:99", "Forerunner 945", null, DeviceType.GARMIN)
        app.deviceManager.add(device)
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        main.navigateToVitaBridgeTab(2)
        shadowOf(Looper.getMainLooper()).idle()
        // Walks up from the device name's text view to the first ancestor with a click listener,
        // which is the card that opens the sheet.
        generateSequence(all(main.window.decorView).first { it is TextView && it.text == device.name }) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The sheet's entry starts VendorDataImportActivity. Its intent is then taken from the
        // activity's recorded started activities and used to build the screen.
        all(ShadowDialog.getLatestDialog().window!!.decorView).first { it is TextView && it.text == "Import account export" }.performClick()
        val opened = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(VendorDataImportActivity::class.java, opened).setup().get()

        screen.findViewById<Button>(R.id.vendor_import_pick).performClick()
        val export = File(app.cacheDir, "garmin-export.zip").apply { writeBytes(export()) }
        // Answers the picker launched by the pick button with a cache file holding the export.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(export)))
        // Radio buttons only appear once the background scan has finished.
        idleUntil { all(screen.window.decorView).any { it is RadioButton } }
        all(screen.window.decorView).filterIsInstance<RadioButton>().first { it.text.startsWith("Forerunner 945") }.performClick()
        // Only the categories found for the watch are offered: its sleep file and the app-level
        // hydration entry.
        assertEquals(listOf("Sleep (1)", "Hydration (1)"), all(screen.window.decorView).filterIsInstance<CheckBox>().map { it.text.toString() })
        screen.findViewById<Button>(R.id.vendor_import_start).performClick()
        val status = screen.findViewById<TextView>(R.id.vendor_import_status)
        idleUntil { status.text.startsWith("Import finished") }
        // The night and the app's hydration entry (the export's device list offers no watch hydration)
        assertEquals("Import finished: 2 imported, 0 skipped, 0 failed", status.text.toString())
        // Only the app-level 300 ml is stored, without the watch's 250.5 ml.
        GBApplication.acquireDB().use { db ->
            assertEquals(300.0, device.deviceCoordinator.getHydrationSampleProvider(device, db.daoSession)!!.getDayTotal(19845), 0.01)
        }
    }
}
