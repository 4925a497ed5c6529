/*
 * Branches of ParsedFilesCoroutine (ParsedFilesCoroutine.kt) kept out of the
 * build: 1 stores picked contacts (ContactPickerActivity), 2 builds the device-type picker lists
 * (DeviceTypePickerViewModel), 3 imports elevation tiles (ElevationTiles), 6 narrows exercise
 * filters (WorkoutExercisePickerViewModel), 7 decodes a Zepp OS workout template
 * (WorkoutTemplateListActivity) and 8 pages the test device's gallery folder (TestGallerySource):
 * parts of the larger program that no job here runs. 4 loads an app icon for
 * NotificationAppListAdapter, a second copy of the adapter's own inline icon load. 9 lists the cloud
 * account's MCP keys, a second copy of CloudV1Api.listMcpTokens (which the key manager calls).
 * Each goes back into create and invokeSuspend when its owner builds.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package nodomain.freeyourgadget.gadgetbridge.install

import android.content.Context
import android.net.Uri
import kotlin.coroutines.Continuation
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R
import android.media.MediaMetadataRetriever
import androidx.documentfile.provider.DocumentFile
import java.util.UUID
import kotlinx.coroutines.isActive
import nodomain.freeyourgadget.gadgetbridge.activities.ContactPickerActivity
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DeviceTypePickerViewModel
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DeviceTypePickerViewModel.Entry
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListAdapter
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListItem.App
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.WorkoutExercisePickerViewModel
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.WorkoutTemplateListActivity
import nodomain.freeyourgadget.gadgetbridge.adapter.ContactPickerAdapter.Entry as ContactEntry
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator.DeviceKind
import nodomain.freeyourgadget.gadgetbridge.entities.Contact
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises.JsonWorkoutExerciseCatalog
import nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises.WorkoutExerciseFilter
import nodomain.freeyourgadget.gadgetbridge.service.devices.huami.zeppos.workouts.ZeppOsWorkoutTemplateDecoder
import nodomain.freeyourgadget.gadgetbridge.service.devices.test.TestGallerySource
import nodomain.freeyourgadget.gadgetbridge.service.devices.test.TestGallerySource.Entry as GalleryEntry
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryFilter
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryPage
import nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaType
import nodomain.freeyourgadget.gadgetbridge.util.NotificationUtils
import nodomain.freeyourgadget.gadgetbridge.util.elevation.ElevationTiles
import org.json.JSONObject

internal fun ParsedFilesCoroutine.createParked(value: Any?, continuation: Continuation<Any?>) =
        when (classId) {
            1.toByte() -> ParsedFilesCoroutine(
                session as ContactPickerActivity, files as List<*>, `$context` as ArrayList<*>, continuation, 1
            )
            2.toByte() -> ParsedFilesCoroutine(
                session as DeviceTypePickerViewModel, files as Context, `$context` as Set<*>, continuation, 2
            )
            // Here the value passed to create, which is the coroutine scope when reached through
            // invoke, becomes $session after construction.
            3.toByte() -> ParsedFilesCoroutine(
                files as Context, `$context` as Uri, continuation, 3
            ).also { it.session = value }
            4.toByte() -> ParsedFilesCoroutine(
                session as Context, files as App, `$context` as NotificationAppListAdapter, continuation, 4
            )
            6.toByte() -> ParsedFilesCoroutine(
                session as JsonWorkoutExerciseCatalog, files as String,
                `$context` as WorkoutExercisePickerViewModel, continuation, 6
            )
            7.toByte() -> ParsedFilesCoroutine(
                session as WorkoutTemplateListActivity, files as Uri,
                `$context` as ZeppOsWorkoutTemplateDecoder, continuation, 7
            )
            8.toByte() -> ParsedFilesCoroutine(
                session as String?, files as TestGallerySource, `$context` as GalleryFilter, continuation, 8
            )
            9.toByte() -> ParsedFilesCoroutine(
                files as CloudV1Session, `$context` as VitaBridgeSecretStore, continuation, 9
            ).also { it.session = value }
            else -> null
        }

internal fun ParsedFilesCoroutine.invokeSuspendParked(result: Result<Any?>): Any? {
        when (classId) {
            1.toByte() -> {
                result.throwOnFailure()
                return try {
                    // use closes the lock handler on every exit, including when an insert throws.
                    val lockHandler = GBApplication.acquireDB()
                    lockHandler.use { lh ->
                        lh.ensureNotClosed()
                        val daoSession = lh.session
                        // The contacts are tied to the device row that matches the activity's
                        // gbDevice, and to the single user row.
                        val gbDevice = (session as ContactPickerActivity).gbDevice
                        val device = DBHelper.getDevice(gbDevice, daoSession)
                        val user = DBHelper.getUser(daoSession)
                        // Names are read from $context at the same index as the selected entry in
                        // $files. If $context is shorter, the IndexOutOfBoundsException falls into
                        // the catch below, and the result is false.
                        for ((i, selected) in (files as List<ContactEntry>).withIndex()) {
                            val contact = Contact()
                            contact.name = (`$context` as ArrayList<String>)[i]
                            contact.number = selected.number
                            contact.deviceId = device.id
                            contact.userId = user.id
                            // Every stored contact gets a new random contactId. Storing the same
                            // phone contact twice therefore produces two different ids.
                            contact.contactId = UUID.randomUUID().toString()

                            daoSession.insertOrReplace(contact)
                            ContactPickerActivity.LOG.debug("Stored contact {} from the phone contacts",
                                contact.contactId
                            )
                        }
                    }
                    // true is returned only when the loop finished without an exception; any
                    // exception is logged and gives false.
                    true
                } catch (e: Exception) {
                    ContactPickerActivity.LOG.error("Error storing the selected contacts", e)
                    false
                }
            }
            2.toByte() -> {
                result.throwOnFailure()
                val deviceTypePickerViewModel = session as DeviceTypePickerViewModel
                val context = files as Context
                val allSupportedConnectionTypes = `$context` as Set<*>
                // The two localized labels are resolved once and reused both for renaming
                // manufacturers and for pinning them in the manufacturer order below.
                val unknown = context.getString(R.string.unknown)
                val generic = context.getString(R.string.pref_header_generic)

                // Includes only device types whose connection type is in the supported set. The
                // entries are ordered by manufacturer and then by name, both compared
                // case-sensitively.
                deviceTypePickerViewModel.allEntries = DeviceType.entries.mapNotNull { dt ->
                    val deviceCoordinator = dt.getDeviceCoordinator()

                    if (!allSupportedConnectionTypes.contains(deviceCoordinator.connectionType)) {
                        return@mapNotNull null
                    }

                    // The literal manufacturers "Unknown" and "Generic" are swapped for their
                    // localized labels. For example, a coordinator reporting "Generic" is listed
                    // under the pref_header_generic text.
                    val manufacturer = deviceCoordinator.manufacturer.let {
                        when (it) {
                            "Unknown" -> unknown
                            "Generic" -> generic
                            else -> deviceCoordinator.manufacturer
                        }
                    }

                    // The device kind is taken from a placeholder GBDevice with an empty address
                    // and only the device type set.
                    Entry(
                        dt,
                        context.getString(deviceCoordinator.deviceNameResource),
                        manufacturer,
                        deviceCoordinator.getDeviceKind(GBDevice("", null, null, null, dt)),
                        deviceCoordinator.defaultIconResource,
                        deviceCoordinator.isExperimental
                    )
                }.sortedWith(
                    compareBy<Entry> { it.manufacturer }
                        .thenBy { it.name },
                )

                // These manufacturers are listed first, in this order
                val pinnedManufacturers = listOf("Gadgetbridge", generic, unknown)
                // Distinct manufacturers are ranked by their position in the pinned list, 0 to 2,
                // with every other manufacturer getting 3, and then sorted case-insensitively.
                // Given "amazfit", the localized unknown label and "Gadgetbridge", the order is
                // Gadgetbridge (0), unknown (2), amazfit (3).
                deviceTypePickerViewModel.sortedManufacturers = deviceTypePickerViewModel.allEntries
                    .map { it.manufacturer }
                    .toMutableSet()
                    .toList()
                    .sortedWith(
                        compareBy<String> { manufacturer ->
                            pinnedManufacturers.indexOf(manufacturer).takeIf { it >= 0 } ?: pinnedManufacturers.size
                        }.thenBy(String.CASE_INSENSITIVE_ORDER) { it }
                    )

                // Distinct kinds follow the fixed rank below. Kinds not listed get rank 6, and
                // ties are broken by their capitalized localized name.
                deviceTypePickerViewModel.sortedKinds = deviceTypePickerViewModel.allEntries
                    .map { it.kind }
                    .toMutableSet()
                    .toList()
                    .sortedWith(
                        compareBy<DeviceKind> { kind ->
                            when (kind) {
                                DeviceKind.SMARTWATCH -> 0
                                DeviceKind.FITNESS_BAND -> 1
                                DeviceKind.MEDICAL_DEVICE -> 2
                                DeviceKind.TRACKER -> 3
                                DeviceKind.HEARING_AID -> 4
                                DeviceKind.CAMERA -> 5
                                else -> 6
                            }
                        }.thenBy { it.getCapitalizedName(context) },
                )
                return Unit
            }
            3.toByte() -> {
                result.throwOnFailure()
                // runCatching turns any throwable from the tile import into a failed Result. The
                // caller therefore always gets a Result, never an exception.
                return runCatching {
                    ElevationTiles.importTiles(
                        files as Context,
                        `$context` as Uri
                    )
                }
            }
            4.toByte() -> {
                result.throwOnFailure()
                val packageName = (files as App).packageName
                // When getAppIcon returns null, nothing is cached in the adapter's icons map and
                // null is returned.
                return NotificationUtils.getAppIcon(
                    session as Context,
                    packageName
                )?.apply {
                    (`$context` as NotificationAppListAdapter).icons[packageName] = this
                }
            }
            6.toByte() -> {
                result.throwOnFailure()
                val catalog = session as JsonWorkoutExerciseCatalog
                val id = files as String
                val exercises = catalog.exercises(id)
                // Each filter keeps only the values that at least one exercise of this id
                // references, in the filter's own order. A filter left with no values is dropped.
                // For example, values a, b and c, with exercises using only a and c, give a filter
                // of a and c.
                val filters = catalog.filters(id).mapNotNull { filter ->
                    val allowedValueIds = exercises.flatMapTo(linkedSetOf()) {
                        it.filters[filter.id].orEmpty()
                    }
                    val allowedValues = filter.values
                        .filter { it.id in allowedValueIds }
                    if (allowedValues.isEmpty()) {
                        null
                    } else {
                        WorkoutExerciseFilter(filter.id, filter.name, allowedValues)
                    }
                }
                // Returns the pair of exercises and narrowed filters.
                return exercises to filters
            }
            7.toByte() -> {
                result.throwOnFailure()
                return try {
                    (session as WorkoutTemplateListActivity).contentResolver.openInputStream(files as Uri)?.use {
                        it.readBytes()
                    }?.let { contents ->
                        try {
                            // The bytes are read as UTF-8 JSON. A parse or decode failure is
                            // logged as a warning and gives null, while a failure to read is
                            // caught by the outer handler and logged as an error.
                            ZeppOsWorkoutTemplateDecoder.decode(JSONObject(contents.toString(Charsets.UTF_8)))
                        } catch (e: Exception) {
                            ZeppOsWorkoutTemplateDecoder.LOG.warn("Failed to parse workout template", e)
                            null
                        }
                    }
                } catch (e: Exception) {
                    WorkoutTemplateListActivity.LOG.error("Failed to read workout template", e)
                    null
                }
            }
            8.toByte() -> {
                result.throwOnFailure()
                val source = files as TestGallerySource
                // A null $session means the first page is requested. The entry list is then
                // rebuilt from the selected folder, and later pages reuse it.
                if (session as String? == null) {
                    val deviceAddress = source.device.address
                    val sharedPreferences = GBApplication.getDeviceSpecificSharedPrefs(deviceAddress)
                    val uriStr = sharedPreferences.getString("test_gallery_folder", null)
                    if (uriStr == null) {
                        // With no folder chosen in the device's preferences, nothing is listed and
                        // null is returned instead of a page.
                        println("No gallery folder is selected")
                        return null
                    }

                    val folder =
                        DocumentFile.fromTreeUri(
                            source.context,
                            Uri.parse(uriStr)
                        )
                    if (!folder!!.canRead()) {
                        println("Cannot read the gallery folder $uriStr")
                        return null
                    }

                    // In this lambda, context is the coroutine's context, not $context, so listing
                    // stops early if the coroutine is cancelled. Documents for which
                    // getBridDocumentFile returns null are skipped, and the rest are ordered
                    // newest first by modifiedAt.
                    source.entries = folder.listFiles()
                        .asSequence()
                        .takeWhile {
                            context.isActive
                        }
                        .mapNotNull { document ->
                            document.getBridDocumentFile()?.let {
                                GalleryEntry(
                                    uri = it.first,
                                    file = it.second,
                                )
                            }
                        }
                        .sortedByDescending { it.file.modifiedAt }
                        .toList()
                        .also { entries ->
                            entries.associate { it.file.id to it.uri }.let {
                                // Records each file id against its Uri in source.uris so later
                                // calls can resolve a listed file. Existing ids are overwritten.
                                source.uris.putAll(it)
                            }
                            TestGallerySource.LOG.debug(
                                "Found {} media files in {}",
                                entries.size,
                                uriStr
                            )
                        }
                }

                // The page starts just after the entry whose id was passed. An id found at index
                // 19 starts at 20. An id that is not found gives -1 + 1 = 0, which restarts from
                // the top; a null id also starts at 0.
                val startIndexAfter =
                    (session as String?)?.let { id ->
                        source.entries.indexOfFirst { it.file.id == id } + 1
                    }
                        ?: 0

                val galleryFilter = `$context` as GalleryFilter
                val entries =
                    source.entries.asSequence().drop(startIndexAfter)
                        .filter { source.matches(it, galleryFilter) }

                // One entry more than a page, to tell whether a next page exists
                val list = entries
                    .take(21)
                    .toList()

                // Only the first 20 matches are returned. The optional 21st one only signals that
                // there is more.
                val mediaFiles = list.take(20).map { entry ->
                    val duration =
                        if (entry.file.type == MediaType.VIDEO) {
                            // Video durations are cached per file id in source.durations. The
                            // metadata value in milliseconds is divided by 1000, so "95432"
                            // becomes 95 seconds. A missing or non-numeric value gives 0.
                            source.durations.getOrPut(entry.file.id) {
                                val metadataRetriever = MediaMetadataRetriever()
                                try {
                                    try {
                                        metadataRetriever.setDataSource(source.context, entry.uri)
                                        metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                            ?.toLongOrNull()
                                            ?.div(1000)
                                            ?.toInt()
                                            ?: 0
                                    } catch (e: Exception) {
                                        // A failure to read the metadata is logged and gives a
                                        // duration of 0, and that 0 is also cached.
                                        TestGallerySource.LOG.debug(
                                            "Failed to get the duration of {}",
                                            entry.file.name,
                                            e
                                        )
                                        0
                                    }
                                } finally {
                                    // The retriever is released on every path, including after a
                                    // caught exception.
                                    metadataRetriever.release()
                                }
                            }
                        } else {
                            // Non-video files always report a duration of 0.
                            0
                        }
                    // Each file is copied with its duration and with a favorite flag that is set
                    // when its id is in source.favorites.
                    entry.file.copy(
                        duration = duration,
                        favorite = entry.file.id in source.favorites,
                    )
                }

                // The next-page id is the last returned id only when a 21st match existed. Passed
                // back in as $session, it makes the next call start right after that file.
                val nextPageId =
                    if (list.size > 20) mediaFiles.last().id else null
                TestGallerySource.LOG.debug(
                    "Listed {} files for {} after {}, next {}",
                    mediaFiles.size,
                    galleryFilter,
                    session,
                    nextPageId
                )

                return GalleryPage(nextPageId, mediaFiles)
            }
            9.toByte() -> {
                result.throwOnFailure()
                // The outer runCatching returns the token list as a Result, so a failed request or
                // cast becomes a failure value rather than an exception.
                val secretStore = `$context` as VitaBridgeSecretStore
                return runCatching {
                    // The client is built from the server of the given cloud session.
                    // executeWithAutoRefresh runs the token listing with the stored credentials.
                    val client = VitaBridgeCloudClient((files as CloudV1Session).server)
                    (client.executeWithAutoRefresh(
                        secretStore,
                        null,
                    ) { active -> client.listMcpTokens(active) } as CloudMcpTokenList).also { tokenList ->
                        runCatching {
                            // A failure while syncing vault metadata is swallowed by this inner
                            // runCatching, so the fetched token list is still returned.
                            secretStore.syncVaultMetadataFromServer(tokenList.tokens)
                        }
                    }
                }
            }
        }
        return null
}
