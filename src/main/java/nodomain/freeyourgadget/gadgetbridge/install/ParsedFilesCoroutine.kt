/*
 * Runs one of fifteen short background jobs in a single coroutine class, chosen by classId. The
 * jobs are: preparing install files, storing picked contacts, building the device-type picker
 * lists, importing elevation tiles, loading app icons and installed-app lists, narrowing exercise
 * filters, decoding a workout template, paging a gallery folder, listing cloud tokens, saving a
 * weather location, assembling weight history, and deleting or importing workouts. A constructor
 * keeps the captured values in $session, $files and $context. create copies them into a fresh
 * instance bound to a new continuation, and invoke calls create and then invokeSuspend, which
 * casts the three fields back to the types its branch expects. The casts in create and
 * invokeSuspend must agree with the constructor used for each classId, or a ClassCastException is
 * thrown.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package nodomain.freeyourgadget.gadgetbridge.install

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.time.Instant
import java.time.LocalDate
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ContactPickerActivity
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DeviceTypePickerViewModel
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DeviceTypePickerViewModel.Entry
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.InstalledApp
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListAdapter
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListItem.App
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.WorkoutExercisePickerViewModel
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.WorkoutTemplateListActivity
import nodomain.freeyourgadget.gadgetbridge.adapter.ContactPickerAdapter.Entry as ContactEntry
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator.DeviceKind
import nodomain.freeyourgadget.gadgetbridge.devices.TimeSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.Contact
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises.JsonWorkoutExerciseCatalog
import nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises.WorkoutExerciseFilter
import nodomain.freeyourgadget.gadgetbridge.service.devices.huami.zeppos.workouts.ZeppOsWorkoutTemplateDecoder
import nodomain.freeyourgadget.gadgetbridge.service.devices.test.TestGallerySource
import nodomain.freeyourgadget.gadgetbridge.service.devices.test.TestGallerySource.Entry as GalleryEntry
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryFilter
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryPage
import nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaType
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.util.BodyCompositionCalculator.BodyComposition
import nodomain.freeyourgadget.gadgetbridge.util.NotificationUtils
import nodomain.freeyourgadget.gadgetbridge.util.elevation.ElevationTiles
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudMcpTokenList
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDetailRange
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatFallback
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatStabilizer
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatStabilizer.Input
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatStabilizer.Output
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLocationHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeMetrics
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeatherWorker
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWeatherSettings
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWeatherSettings.LocationAction
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWeightDetailActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWeightDetailActivity.WeightItem
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutDetailActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutsFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.ImportResult.Duplicate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.ImportResult.Imported
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.ImportResult.Invalid
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeImportedWorkoutStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeWorkoutInboxScanner
import nodomain.freeyourgadget.vitabridge.R
import org.json.JSONObject

// One coroutine body per classId; the captured values are kept in $session, $files and $context.
class `InstallManager$prepare$parsedFiles$1` : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Selects the body that create and invokeSuspend run. Values 0 to 13 have their own branches;
     * any other value reaches the workout-import branch, and create rebuilds that case with
     * classId 14.
     */
    @JvmField
    val classId: Byte

    /**
     * This field is a var because, for classId 3 and 9, create assigns it after construction to
     * the value passed into create.
     */
    @JvmField
    var `$session`: Any? = null

    /**
     * Holds a different type per classId: a Uri list for 0, 1 and 14, a Context for 2 and 3, an
     * App for 4, a String for 6, and so on. Read it only through the cast its branch uses.
     */
    @JvmField
    val `$files`: Any?

    @JvmField
    val `$context`: Any?

    constructor(session: Any?, files: Any?, context: Any?, completion: Continuation<Any?>?, classId: Byte) :
            super(2, completion) {
        // The arity 2 passed to super matches the Function2 shape of invoke, which takes a
        // coroutine scope and a continuation.
        this.classId = classId
        this.`$session` = session
        this.`$files` = files
        this.`$context` = context
    }

    /**
     * This constructor leaves $session null and is used by classIds 3 and 9; create fills $session
     * in afterwards.
     */
    constructor(files: Any?, context: Any?, completion: Continuation<Any?>?, classId: Byte) :
            super(2, completion) {
        this.classId = classId
        this.`$files` = files
        this.`$context` = context
    }

    /**
     * This constructor takes the file list first, with the session second. classId 5 and the
     * import branch use it, so their argument order differs from the first constructor even though
     * the fields are the same.
     */
    constructor(files: List<*>, session: Any?, context: Any?, completion: Continuation<Any?>?, classId: Byte) :
            super(2, completion) {
        this.classId = classId
        this.`$files` = files
        this.`$session` = session
        this.`$context` = context
    }

    /**
     * Builds a fresh instance carrying the same captured values and the new completion, so each
     * run starts from clean coroutine state. Every branch casts back to the exact types its
     * invokeSuspend branch expects, so a wrong capture fails here first.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        return when (classId) {
            0.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as InstallSession, `$files` as List<*>, `$context` as GBApplication, continuation, 0
            )
            1.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as ContactPickerActivity, `$files` as List<*>, `$context` as ArrayList<*>, continuation, 1
            )
            2.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as DeviceTypePickerViewModel, `$files` as Context, `$context` as Set<*>, continuation, 2
            )
            // Here the value passed to create, which is the coroutine scope when reached through
            // invoke, becomes $session after construction.
            3.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$files` as Context, `$context` as Uri, continuation, 3
            ).also { it.`$session` = value }
            4.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as Context, `$files` as App, `$context` as NotificationAppListAdapter, continuation, 4
            )
            5.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$files` as List<*>, `$session` as Set<*>, `$context` as PackageManager, continuation, 5
            )
            6.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as JsonWorkoutExerciseCatalog, `$files` as String,
                `$context` as WorkoutExercisePickerViewModel, continuation, 6
            )
            7.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as WorkoutTemplateListActivity, `$files` as Uri,
                `$context` as ZeppOsWorkoutTemplateDecoder, continuation, 7
            )
            8.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as String?, `$files` as TestGallerySource, `$context` as GalleryFilter, continuation, 8
            )
            9.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$files` as CloudV1Session, `$context` as VitaBridgeSecretStore, continuation, 9
            ).also { it.`$session` = value }
            10.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as LocationAction, `$files` as VitaBridgeWeatherSettings, `$context` as Location,
                continuation, 10
            )
            11.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as VitaBridgeWeatherSettings, `$files` as LocationAction, `$context` as String?,
                continuation, 11
            )
            12.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as Instant, `$files` as LocalDate, `$context` as VitaBridgeWeightDetailActivity,
                continuation, 12
            )
            // Any classId outside 0 to 13 is treated as the workout-import case and rebuilt with
            // classId 14, so both functions fall through to the same branch.
            13.toByte() -> `InstallManager$prepare$parsedFiles$1`(
                `$session` as VitaBridgeWorkoutDetailActivity, `$files` as UnifiedWorkout, `$context` as String?,
                continuation, 13
            )
            else -> `InstallManager$prepare$parsedFiles$1`(
                `$files` as List<*>, `$session` as VitaBridgeWorkoutsFragment, `$context` as Context, continuation, 14
            )
        }
    }

    /**
     * p1 is the coroutine scope and p2 the completion. A new instance is made through create
     * before running, so this receiver's fields are only read and never advanced.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation<*>
        val coroutine = create(scope, continuation) as `InstallManager$prepare$parsedFiles$1`
        return when (classId) {
            // For classIds 2, 10 and 11 the body's own return value is discarded and Unit is
            // returned in its place. Those bodies end with Unit anyway.
            2.toByte(), 10.toByte(), 11.toByte() -> {
                coroutine.invokeSuspend(Result.success(unit))
                unit
            }
            else -> coroutine.invokeSuspend(Result.success(unit))
        }
    }

    /**
     * Every branch begins with throwOnFailure so a failure handed in through result is rethrown
     * before any work. No branch suspends; each returns its result directly.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId) {
            0.toByte() -> {
                result.throwOnFailure()
                return try {
                    // The coordinator comes from the type of the device the install session
                    // targets.
                    val deviceCoordinator = (`$session` as InstallSession).device.mDeviceType.deviceCoordinator
                    // Returns null when no handler of this coordinator accepts the given Uris.
                    // That case is reported as unsupported rather than thrown.
                    val handler = deviceCoordinator.findInstallHandlerV2(`$context` as GBApplication, `$files` as List<Uri>)
                    if (handler == null) {
                        val string = (`$context` as GBApplication).getString(
                            R.string.fwinstaller_file_not_compatible_to_device
                        )
                        // Unsupported carries a localized message for display.
                        ParsedFiles.Unsupported(string)
                    } else {
                        (`$session` as InstallSession).handler = handler
                        // The handler is stored on the session before prepare runs, so it stays
                        // set even when prepare throws. prepare's own result is what this branch
                        // returns.
                        handler.prepare(`$files` as List<Uri>)
                    }
                } catch (e: Exception) {
                    // Any Exception from finding the handler or preparing the files is logged with
                    // the session id and turned into Unsupported with a generic failure text. An
                    // Error is not caught.
                    InstallManager.LOG.error(
                        "Failed to prepare session {}",
                        (`$session` as InstallSession).id,
                        e
                    )
                    val string2 = (`$context` as GBApplication).getString(
                        R.string.installation_failed_
                    )
                    ParsedFiles.Unsupported(string2)
                }
            }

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
                        val gbDevice = (`$session` as ContactPickerActivity).gbDevice
                        val device = DBHelper.getDevice(gbDevice, daoSession)
                        val user = DBHelper.getUser(daoSession)
                        // Names are read from $context at the same index as the selected entry in
                        // $files. If $context is shorter, the IndexOutOfBoundsException falls into
                        // the catch below, and the result is false.
                        for ((i, selected) in (`$files` as List<ContactEntry>).withIndex()) {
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
                val deviceTypePickerViewModel = `$session` as DeviceTypePickerViewModel
                val context = `$files` as Context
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
                        `$files` as Context,
                        `$context` as Uri
                    )
                }
            }
            4.toByte() -> {
                result.throwOnFailure()
                val packageName = (`$files` as App).packageName
                // When getAppIcon returns null, nothing is cached in the adapter's icons map and
                // null is returned.
                return NotificationUtils.getAppIcon(
                    `$session` as Context,
                    packageName
                )?.apply {
                    (`$context` as NotificationAppListAdapter).icons[packageName] = this
                }
            }
            5.toByte() -> {
                result.throwOnFailure()
                val packageManager = `$context` as PackageManager
                // Each package becomes an InstalledApp. Its label comes from the application
                // label, or falls back to the package name when applicationInfo is null.
                return (`$files` as List<PackageInfo>)
                    .map { pkg ->
                        val appInfo = pkg.applicationInfo
                        val appName = appInfo?.let { packageManager.getApplicationLabel(it).toString() }
                            ?: pkg.packageName
                        // The third argument is true only when FLAG_SYSTEM is set and the package
                        // is not in the $session set. A null applicationInfo counts as flags 0 and
                        // gives false. A system package listed in the set also gives false.
                        InstalledApp(
                            pkg.packageName,
                            appName,
                            (appInfo?.flags
                                ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0 && !((`$session` as Set<*>).contains(
                                pkg.packageName
                            ))
                        )
                    }
            }
            6.toByte() -> {
                result.throwOnFailure()
                val catalog = `$session` as JsonWorkoutExerciseCatalog
                val id = `$files` as String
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
                    (`$session` as WorkoutTemplateListActivity).contentResolver.openInputStream(`$files` as Uri)?.use {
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
                val source = `$files` as TestGallerySource
                // A null $session means the first page is requested. The entry list is then
                // rebuilt from the selected folder, and later pages reuse it.
                if (`$session` as String? == null) {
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
                    (`$session` as String?)?.let { id ->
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
                    `$session`,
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
                    val client = VitaBridgeCloudClient((`$files` as CloudV1Session).server)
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
            10.toByte() -> {
                val settings = `$files` as VitaBridgeWeatherSettings
                result.throwOnFailure()
                val action = `$session` as LocationAction
                // For REFRESH, the new location is saved only if the
                // use_updated_location_if_available preference is true or no coordinates are saved
                // yet. Every other action always saves it.
                if (action == LocationAction.REFRESH) {
                    if (settings.prefs.getBoolean("use_updated_location_if_available", false) ||
                        VitaBridgeWeatherWorker.savedCoordinates(settings.prefs) == null
                    ) {
                        VitaBridgeLocationHelper.persistCoordinates(`$context` as Location)
                    }
                } else {
                    VitaBridgeLocationHelper.persistCoordinates(`$context` as Location)
                }
                // The settings screen is told the action finished, with a null second argument.
                settings.finishLocation(action, null)
                return Unit
            }
            11.toByte() -> {
                // Completes the location flow with the given action and the optional $context
                // string.
                result.throwOnFailure()
                (`$session` as VitaBridgeWeatherSettings).finishLocation(`$files` as LocationAction, `$context` as String?)
                return Unit
            }
            12.toByte() -> {
                result.throwOnFailure()
                // The weigh-ins of the weight detail screen, read by the screen itself.
                return (`$context` as VitaBridgeWeightDetailActivity).loadWeightItems((`$session` as Instant).toEpochMilli(), `$files` as LocalDate)
            }
            13.toByte() -> {
                result.throwOnFailure()
                val applicationContext =
                    (`$session` as VitaBridgeWorkoutDetailActivity).applicationContext
                val workout = `$files` as UnifiedWorkout
                val path = `$context` as String?
                synchronized(VitaBridgeImportedWorkoutStore.lock) {
                    // The index is read and rewritten while holding
                    // VitaBridgeImportedWorkoutStore.lock, so the read-filter-write sequence is
                    // not interleaved with other holders of that lock.
                    val records = VitaBridgeImportedWorkoutStore.readIndexLocked(
                        applicationContext
                    )
                    // A record matches either by workout id or by its track file having the same
                    // absolute path as $context. With no match, false is returned and no change
                    // notice is sent.
                    val record = records.firstOrNull { item ->
                        item.id == workout.id || VitaBridgeImportedWorkoutStore.getTrackFile(
                            applicationContext,
                            item
                        ).absolutePath == path
                    } ?: return false
                    // The index is written without the matched record before its track file is
                    // deleted.
                    VitaBridgeImportedWorkoutStore.writeIndexLocked(
                        applicationContext,
                        records.filterNot { it.id == record.id }
                    )
                    // A failure to delete the track file is ignored; the index already no longer
                    // lists the record.
                    runCatching {
                        VitaBridgeImportedWorkoutStore.getTrackFile(
                            applicationContext,
                            record
                        ).delete()
                    }
                }
                // The change notice is sent after the lock is released.
                VitaBridgeImportedWorkoutStore.notifyDataChanged(applicationContext)
                return true
            }
            else -> {
                // $context is cast before result is checked; this branch always gets its Context
                // from there.
                val context = `$context` as Context
                result.throwOnFailure()
                var imported = 0
                var skipped = 0
                var rejected = 0
                var firstTitle: String? = null

                // Files are processed one at a time, and a failure with one Uri only counts it as
                // rejected before moving on.
                for (uri in `$files` as List<Uri>) {
                    try {
                        // When no file name can be resolved, "workout" is used as the subject.
                        val subject = VitaBridgeWorkoutsFragment.resolvePickedFileName(context, uri) ?: "workout"
                        // readBoundedBytes reads the stream, which use then closes. A null stream
                        // or an empty read counts as rejected without calling importBytes.
                        val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
                            VitaBridgeWorkoutInboxScanner.readBoundedBytes(stream)
                        }
                        if (bytes == null || bytes.isEmpty()) {
                            rejected++
                            continue
                        }
                        // Imported adds one to imported and, if no title is recorded yet, records
                        // its title. Duplicate adds one to skipped, and Invalid adds one to
                        // rejected.
                        when (val importResult = VitaBridgeImportedWorkoutStore.importBytes(context, bytes, subject)) {
                            is Imported -> {
                                imported++
                                firstTitle = firstTitle ?: importResult.record.title
                            }
                            is Duplicate -> skipped++
                            is Invalid -> rejected++
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so it stops the loop instead of being counted
                        // as a rejected file.
                        throw e
                    } catch (e: Throwable) {
                        // Any other throwable for this Uri counts it as rejected.
                        rejected++
                    }
                }

                // Returns the counts, the first imported title and Unit. For three Uris that are
                // imported, duplicate and empty, the result is ((1, 1, 1), the imported title,
                // Unit).
                return Triple(Triple(imported, skipped, rejected), firstTitle, Unit)
            }
        }
    }
}
