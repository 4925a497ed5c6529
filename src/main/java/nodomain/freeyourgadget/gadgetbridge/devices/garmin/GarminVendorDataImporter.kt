/*
 * Reads a Garmin account export delivered as one zip stream and either summarises it or imports
 * the selected part of it into the local database. A single private walker streams through the
 * outer zip once and hands three kinds of content to a visitor: the device list JSON, FIT files
 * found inside nested upload zips, and hydration log arrays. `scan` builds per-device counts, date
 * ranges and model names from these callbacks so the user can choose a device and categories.
 * `importData` walks the same stream again and keeps only the chosen device and categories. FIT
 * files go through `FitImporter` via a temporary cache file, and hydration rows are written
 * through the device's hydration provider, skipping rows that are already stored.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.garmin

import android.content.Context

import androidx.core.content.edit

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Collections
import java.util.zip.ZipInputStream

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.devices.HydrationSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHydrationSample
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHydrationSampleDao
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.FileType.FILETYPE
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.FitFile
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.FitImporter
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.enums.FitDevice
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitFileId
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.http.interceptors.HydrationInterceptor
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorDataCategory
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorDataImporter
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorExport
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorExportDevice
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorImportItemResult
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorImportListener
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorImportSelection
import nodomain.freeyourgadget.vitabridge.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GarminVendorDataImporter : VendorDataImporter {
    /**
     * String resource ids of the user-facing export steps, in the order they are meant to be
     * followed.
     */
    override val instructions = listOf(
        R.string.vendor_data_import_garmin_step_1,
        R.string.vendor_data_import_garmin_step_2,
        R.string.vendor_data_import_garmin_step_3,
        R.string.vendor_data_import_garmin_step_4,
        R.string.vendor_data_import_garmin_step_5,
    )

    /**
     * Makes one pass over the export and returns one `VendorExportDevice` per distinct value of
     * FIT file-id field 3, plus the app-level hydration count. The device list may come before or
     * after the FIT files in the stream, so product names are only joined to the scanned devices
     * once the walk has finished.
     */
    override suspend fun scan(context: Context, stream: InputStream): VendorExport {
        // device id -> product name
        val productNames = mutableMapOf<Long, String?>()
        // device id -> device info
        val devicesInFiles = mutableMapOf<Long, ScannedDevice>()
        // Incremented once per hydration log file that parses to a JSON array, not once per row
        // inside it.
        var hydrationSamples = 0

        walk(stream, object : ExportVisitor {
            override fun onDevices(devices: JsonElement) {
                if (devices is JsonArray) {
                    devices.forEach {
                        if (it is JsonObject) {
                            // A device object without `unitId` makes `get` return null and the
                            // `asLong` call throw, which ends the walk. A missing
                            // `productDisplayName` stores null.
                            productNames[it.get("unitId").asLong] = it.get("productDisplayName")?.asString
                        }
                    }
                }
            }

            override fun onFit(bytes: ByteArray) {
                // FIT files that fail to parse, or that have no file-id record, are left out of
                // every count.
                val fitFileId = parseFileId(bytes) ?: return
                // Field 3 of the file-id record is the key that groups files by device, and the
                // same key is the device id offered for import. Files without it are ignored.
                val device = fitFileId.getFieldByNumber(3, Long::class.javaObjectType) ?: return

                // The first file seen for a device fixes its product and manufacturer. Later files
                // only add counts and widen the date range.
                devicesInFiles.computeIfAbsent(device) {
                    ScannedDevice(
                        product = fitFileId.product,
                        manufacturer = fitFileId.manufacturer,
                    )
                }.let {
                    val category = fitFileId.type.toCategory()
                    // A `null` or unmapped file type is counted under OTHER (see `toCategory`).
                    it.counts[category] = (it.counts[category] ?: 0) + 1
                    val fileDate = fitFileId.timeCreated
                    if (fileDate != null) {
                        it.incorporateDate(fileDate)
                    }
                }
            }

            override fun onHydration(hydration: JsonArray) {
                hydrationSamples++
            }
        })

        LOG.debug("Found in the export: {} devices, {} app hydration entries", devicesInFiles.size, hydrationSamples)

        // The model is the `FitDevice` name when one matches both manufacturer and product.
        // Otherwise it is a formatted "unknown product" text holding the number, or the generic
        // unknown text when the product itself is absent.
        val exportDevices = devicesInFiles.map { (device, scanned) ->
            val model = scanned.product?.let { product ->
                FitDevice.entries
                    // manufacturer 1 is assumed when the file does not name one
                    .find { it.manufacturer.toInt() == (scanned.manufacturer ?: 1) && it.product == product }
                    ?.name
                    ?: context.getString(R.string.vendor_data_import_garmin_unknown_product, product)
            }
                ?: context.getString(R.string.unknown)
            // Null when the device list has no entry with this `unitId` or the list could not be
            // parsed.
            val realModel = productNames[device]
            // Looks up a coordinator by product number. It is null when the product is absent or
            // not in `mProductNumbers`.
            val coordinator = scanned.product
                ?.let { GarminProductNumbers.mProductNumbers[it] }

            VendorExportDevice(
                device.toString(),
                model,
                realModel,
                coordinator,
                scanned.firstDate,
                scanned.lastDate,
                scanned.counts,
            )
        }.sortedByDescending { it.lastDate }

        // Hydration is reported as an app category only when at least one hydration log was found.
        // Otherwise the map is empty.
        val appCounts = if (hydrationSamples > 0) {
            Collections.singletonMap(
                VendorDataCategory.HYDRATION,
                hydrationSamples
            )
        } else {
            mapOf()
        }

        return VendorExport(exportDevices, appCounts)
    }

    /**
     * Walks the export a second time and imports only what `selection` names. Results are reported
     * per item through `listener` as IMPORTED, SKIPPED or FAILED rather than thrown, so one bad
     * file or row does not stop the rest.
     */
    override suspend fun importData(
        context: Context,
        device: GBDevice,
        stream: InputStream,
        selection: VendorImportSelection,
        listener: VendorImportListener,
    ) {
        // The id was produced by `scan` as the string form of FIT field 3, so parsing it back
        // gives the same Long that each file is compared against.
        val deviceId = selection.deviceId.toLong()
        val fitImporter = FitImporter(context, device)

        // A single cache file is overwritten for every FIT file, because `FitImporter` takes a
        // `File`. The `finally` below removes it even when the walk throws or the coroutine is
        // cancelled.
        val tempFile = File(context.cacheDir, "vendor-import.fit")

        var hydrationImports = 0

        try {
            walk(stream, object : ExportVisitor {
                override fun onFit(bytes: ByteArray) {
                    val fitFileId = parseFileId(bytes) ?: return
                    val fileDevice = fitFileId.getFieldByNumber(3, Long::class.javaObjectType) ?: return
                    if (fileDevice != deviceId) {
                        return
                    }

                    val category = fitFileId.type.toCategory()
                    if (!selection.categories.contains(category)) {
                        return
                    }

                    try {
                        tempFile.outputStream().use { it.write(bytes) }
                        // keep the creation time of the FIT file on the temporary copy
                        fitFileId.timeCreated?.let { timestamp ->
                            tempFile.also {
                                // `timeCreated` is treated as epoch seconds here, as in
                                // `incorporateDate`, so it is scaled to the milliseconds that
                                // `setLastModified` expects. For example, 1700000000 becomes
                                // 1700000000000.
                                it.setLastModified(timestamp * 1000L)
                            }
                        }

                        // The file is imported with `false` as the second argument.
                        fitImporter.importFile(tempFile, false)

                        listener.onItem(category, VendorImportItemResult.IMPORTED)
                    } catch (e: Exception) {
                        LOG.error("Failed to import FIT file {} of type {}", fitFileId.timeCreated, fitFileId.type, e)
                        listener.onItem(category, VendorImportItemResult.FAILED)
                    }
                }

                // The database stays acquired for the whole array. If the coordinator offers no
                // hydration provider, the entire file is dropped without reporting any items.
                override fun onHydration(hydration: JsonArray) {
                    GBApplication.acquireDB().use {
                        val session = it.daoSession
                        val provider = device.deviceCoordinator
                            .getHydrationSampleProvider(device, session) ?: return@use
                        val dbDevice = DBHelper.getDevice(device, session)
                        val dbId = requireNotNull(dbDevice.id)

                        hydration.forEach { json ->
                            val hydration = json.asJsonObject

                            val hydrationSource = hydration.getString("hydrationSource")
                            // Rows from the watch need the device hydration category and a
                            // primitive `deviceId` equal to the selected device. Rows from the app
                            // only need the app hydration category. Any other source, including a
                            // missing one, is never imported.
                            val shouldImport = when (hydrationSource) {
                                "GARMIN_DEVICE" -> VendorDataCategory.HYDRATION in selection.categories
                                        && hydration.get("deviceId")?.let { it as? JsonPrimitive }?.asLong?.let { it == deviceId } == true

                                "GARMIN_GCM" -> VendorDataCategory.HYDRATION in selection.appCategories
                                else -> false
                            }

                            if (!shouldImport) {
                                return@forEach
                            }

                            try {
                                // A missing or non-primitive date makes `getString` return null,
                                // the parse then throws, and the row is reported as FAILED by the
                                // catch below.
                                val calendarDate = LocalDate.parse(hydration.getString("calendarDate"))
                                // The local wall-clock time is interpreted in the phone's current
                                // zone to get epoch milliseconds. That same value is used for the
                                // duplicate check and for storage.
                                val timestamp = LocalDateTime.parse(
                                    hydration.getString("timestampLocal"),
                                    HydrationInterceptor.TIMESTAMP_LOCAL_PARSER
                                )
                                    .atZone(ZoneId.systemDefault())
                                    .toInstant()
                                    .toEpochMilli()

                                // A missing `valueInML` throws here, which is also caught and
                                // reported as FAILED.
                                val hydrationMl = hydration["valueInML"].asDouble

                                // avoid adding duplicates
                                if (hydrationEntryExists(session, dbId, timestamp, hydrationMl)) {
                                    // Re-running an import therefore reports already-stored rows
                                    // as SKIPPED instead of inserting them twice.
                                    listener.onItem(VendorDataCategory.HYDRATION, VendorImportItemResult.SKIPPED)
                                    return@forEach
                                }

                                LOG.debug("Storing hydration entry at {} for {}: {}ml", timestamp, calendarDate, hydrationMl)

                                provider.addEntry(
                                    hydrationMl,
                                    HydrationSampleProvider.toDay(calendarDate),
                                    timestamp,
                                )

                                hydrationImports++
                                listener.onItem(VendorDataCategory.HYDRATION, VendorImportItemResult.IMPORTED)
                            } catch (e: Exception) {
                                LOG.error("Failed to import hydration entry {}", hydration, e)
                                listener.onItem(VendorDataCategory.HYDRATION, VendorImportItemResult.FAILED)
                            }
                        }
                    }
                }
            })
        } finally {
            tempFile.delete()
        }

        // Once at least one hydration row has been stored, the device's preferences are marked as
        // having Garmin hydration support.
        if (hydrationImports > 0) {
            GBApplication.getDeviceSpecificSharedPrefs(device.address)
                .edit {
                    putBoolean("garmin_hydration_supported", true)
                }
        }
    }

    /**
     * Accumulates what `scan` learns about one device key: counts per category, in first-seen
     * order, and the earliest and latest file dates.
     */
    private class ScannedDevice(
        val product: Int?,
        val manufacturer: Int?,
    ) {
        val counts = LinkedHashMap<VendorDataCategory, Int>()
        var firstDate: LocalDate? = null
        var lastDate: LocalDate? = null

        /**
         * Converts epoch seconds to a local date in the phone's zone and widens the range. The
         * first call sets both ends, and later calls move only the end they exceed. For example,
         * dates arriving as 5 May, 1 May and 9 May give a range of 1 May to 9 May.
         */
        fun incorporateDate(timestamp: Long) {
            val date = Instant.ofEpochSecond(timestamp).atZone(ZoneId.systemDefault()).toLocalDate()
            firstDate = firstDate?.let { if (date.isBefore(it)) date else it } ?: date
            lastDate = lastDate?.let { if (date.isAfter(it)) date else it } ?: date
        }
    }

    /**
     * Callbacks for `walk`. Device-list handling defaults to doing nothing, so a visitor that
     * ignores the list, like the one in `importData`, need not override it.
     */
    private interface ExportVisitor {
        fun onDevices(devices: JsonElement) {}
        fun onFit(bytes: ByteArray)
        fun onHydration(hydration: JsonArray)
    }

    /**
     * Streams the outer zip entry by entry, without random access, and dispatches each recognised
     * entry to the visitor. Entries that match none of the three patterns are skipped.
     * Cancellation is checked before every outer and inner entry, so a cancelled job stops with
     * `CancellationException`.
     */
    private suspend fun walk(stream: InputStream, visitor: ExportVisitor) {
        val mainZip = ZipInputStream(BufferedInputStream(stream))

        while (true) {
            coroutineContext.ensureActive()

            val mainZipEntry = mainZip.nextEntry ?: break
            if (mainZipEntry.isDirectory) {
                continue
            }

            val mainZipEntryName = mainZipEntry.name

            when {
                // The device list is found by file-name suffix anywhere in the archive. If parsing
                // fails, the problem is logged and the callback is skipped instead of failing the
                // walk.
                mainZipEntryName.endsWith("devicesandcontent.json") -> {
                    val devices = try {
                        JsonParser.parseReader(InputStreamReader(mainZip, Charsets.UTF_8))
                    } catch (e: Exception) {
                        LOG.warn("Failed to parse {}", mainZipEntryName, e)
                        null
                    }
                    if (devices != null) {
                        visitor.onDevices(devices)
                    }
                }

                // `contains` with a regex searches the whole entry name, but the pattern is
                // anchored to a path segment and the end of the name. For example,
                // `a/DI-Connect-Uploaded-Files/part1.zip` matches, while
                // `a/DI-Connect-Uploaded-Files/x/part1.zip` does not.
                mainZipEntryName.contains(UPLOADED_FILES_ZIP) -> {
                    LOG.debug("Reading uploaded files from {}", mainZipEntryName)

                    // The nested zip is read directly from the current outer entry's bytes, so
                    // nothing is extracted to disk.
                    val uploadedFilesZip = ZipInputStream(mainZip)
                    while (true) {
                        coroutineContext.ensureActive()

                        val innerZipEntry = uploadedFilesZip.nextEntry ?: break
                        if (innerZipEntry.isDirectory) {
                            continue
                        }

                        val uploadedEntryName = innerZipEntry.name
                        if (!uploadedEntryName.endsWith(".fit", ignoreCase = true)) {
                            continue
                        }

                        // `readBytes` reads only the current inner entry, so each FIT file is
                        // passed to the visitor whole.
                        visitor.onFit(uploadedFilesZip.readBytes())
                    }
                }

                mainZipEntryName.contains(HYDRATION_FILE) -> {
                    LOG.debug("Reading hydration log {}", mainZipEntryName)

                    val hydration = try {
                        JsonParser.parseReader(InputStreamReader(mainZip, Charsets.UTF_8))
                    } catch (e: Exception) {
                        LOG.warn("Failed to parse {}", mainZipEntryName, e)
                        null
                    }
                    // Only a top-level JSON array is passed to the visitor. Any other JSON shape
                    // is ignored without a warning.
                    if (hydration != null && hydration is JsonArray) {
                        visitor.onHydration(hydration.asJsonArray)
                    }
                }
            }
        }
    }

    private companion object {
        val LOG: Logger = LoggerFactory.getLogger(GarminVendorDataImporter::class.java)

        val UPLOADED_FILES_ZIP = "(^|/)DI-Connect-Uploaded-Files/[^/]+\\.zip\$".toRegex()
        val HYDRATION_FILE = "(^|/)DI-Connect-Aggregator/HydrationLogFile_[^/]*\\.json\$".toRegex()

        /**
         * Returns null for a missing key, a JSON null or a nested object or array. Numbers and
         * booleans are returned in their string form.
         */
        fun JsonObject.getString(key: String): String? {
            val elem = get(key)
            return when {
                elem != null && elem is JsonPrimitive -> elem.asString
                else -> null
            }
        }

        /**
         * Treats a row as a duplicate only when device id, timestamp and volume all match exactly.
         * A stored 250.0 ml against an incoming 250.5 ml at the same instant counts as a new row.
         */
        fun hydrationEntryExists(
            daoSession: DaoSession,
            deviceId: Long,
            timestamp: Long,
            hydrationMl: Double,
        ): Boolean {
            return daoSession.genericHydrationSampleDao.queryBuilder()
                .where(
                    GenericHydrationSampleDao.Properties.DeviceId.eq(deviceId),
                    GenericHydrationSampleDao.Properties.Timestamp.eq(timestamp)
                )
                .list()
                .any {
                    it as GenericHydrationSample
                    it.volumeMl == hydrationMl
                }
        }

        /**
         * Uses the first file-id record in the parsed file. Parse errors are logged and turned
         * into null, so callers simply skip the file.
         */
        fun parseFileId(bytes: ByteArray): FitFileId? {
            try {
                val fit = FitFile.parseIncoming(bytes)

                return fit.dataRecords
                    .find { it is FitFileId } as? FitFileId
            } catch (e: Exception) {
                LOG.warn("Failed to parse FIT file", e)
                return null
            }
        }

        /**
         * Maps a FIT file type to an import category. A `null` type, and any type not listed,
         * falls into OTHER, so `scan` counts and `importData` filters such files under that single
         * category.
         */
        fun FILETYPE?.toCategory() = when (this) {
            FILETYPE.ACTIVITY -> VendorDataCategory.WORKOUTS
            FILETYPE.METRICS -> VendorDataCategory.METRICS
            FILETYPE.MONITOR_DAILY -> VendorDataCategory.ACTIVITY
            FILETYPE.SLEEP, FILETYPE.SLEEP_DATA -> VendorDataCategory.SLEEP
            FILETYPE.HRV -> VendorDataCategory.HRV
            else -> VendorDataCategory.OTHER
        }
    }
}
