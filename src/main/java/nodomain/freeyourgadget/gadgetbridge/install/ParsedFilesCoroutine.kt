/*
 * Runs one of fifteen short background jobs in a single coroutine class, chosen by classId. The
 * jobs are: preparing install files, storing picked contacts, building the device-type picker
 * lists, importing elevation tiles, loading app icons and installed-app lists, narrowing exercise
 * filters, decoding a workout template, paging a gallery folder, listing cloud tokens, saving a
 * weather location, assembling weight history, and deleting or importing workouts. A constructor
 * keeps the captured values in session, files and $context. create copies them into a fresh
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
import android.net.Uri
import java.time.Instant
import java.time.LocalDate
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.InstalledApp
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.TimeSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.util.BodyCompositionCalculator.BodyComposition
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

// One coroutine body per classId; the captured values are kept in session, files and $context.
internal class ParsedFilesCoroutine : SuspendLambda, Function2<Any?, Any?, Any?> {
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
    var session: Any? = null

    /**
     * Holds a different type per classId: a Uri list for 0, 1 and 14, a Context for 2 and 3, an
     * App for 4, a String for 6, and so on. Read it only through the cast its branch uses.
     */
    @JvmField
    val files: Any?

    @JvmField
    val `$context`: Any?

    constructor(session: Any?, files: Any?, context: Any?, completion: Continuation<Any?>?, classId: Byte) :
            super(2, completion) {
        // The arity 2 passed to super matches the Function2 shape of invoke, which takes a
        // coroutine scope and a continuation.
        this.classId = classId
        this.session = session
        this.files = files
        this.`$context` = context
    }

    /**
     * This constructor leaves session null and is used by classIds 3 and 9; create fills session
     * in afterwards.
     */
    constructor(files: Any?, context: Any?, completion: Continuation<Any?>?, classId: Byte) :
            super(2, completion) {
        this.classId = classId
        this.files = files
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
        this.files = files
        this.session = session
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
            0.toByte() -> ParsedFilesCoroutine(
                session as InstallSession, files as List<*>, `$context` as GBApplication, continuation, 0
            )
            // 1 to 4 and 6 to 8 wait in ParsedFilesCoroutineParked.kt
            5.toByte() -> ParsedFilesCoroutine(
                files as List<*>, session as Set<*>, `$context` as PackageManager, continuation, 5
            )
            10.toByte() -> ParsedFilesCoroutine(
                session as LocationAction, files as VitaBridgeWeatherSettings, `$context` as Location,
                continuation, 10
            )
            11.toByte() -> ParsedFilesCoroutine(
                session as VitaBridgeWeatherSettings, files as LocationAction, `$context` as String?,
                continuation, 11
            )
            12.toByte() -> ParsedFilesCoroutine(
                session as Instant, files as LocalDate, `$context` as VitaBridgeWeightDetailActivity,
                continuation, 12
            )
            // Any classId outside 0 to 13 is treated as the workout-import case and rebuilt with
            // classId 14, so both functions fall through to the same branch.
            13.toByte() -> ParsedFilesCoroutine(
                session as VitaBridgeWorkoutDetailActivity, files as UnifiedWorkout, `$context` as String?,
                continuation, 13
            )
            else -> ParsedFilesCoroutine(
                files as List<*>, session as VitaBridgeWorkoutsFragment, `$context` as Context, continuation, 14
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
        val coroutine = create(scope, continuation) as ParsedFilesCoroutine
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
                    val deviceCoordinator = (session as InstallSession).device.mDeviceType.deviceCoordinator
                    // Returns null when no handler of this coordinator accepts the given Uris.
                    // That case is reported as unsupported rather than thrown.
                    val handler = deviceCoordinator.findInstallHandlerV2(`$context` as GBApplication, files as List<Uri>)
                    if (handler == null) {
                        val string = (`$context` as GBApplication).getString(
                            R.string.fwinstaller_file_not_compatible_to_device
                        )
                        // Unsupported carries a localized message for display.
                        ParsedFiles.Unsupported(string)
                    } else {
                        (session as InstallSession).handler = handler
                        // The handler is stored on the session before prepare runs, so it stays
                        // set even when prepare throws. prepare's own result is what this branch
                        // returns.
                        handler.prepare(files as List<Uri>)
                    }
                } catch (e: Exception) {
                    // Any Exception from finding the handler or preparing the files is logged with
                    // the session id and turned into Unsupported with a generic failure text. An
                    // Error is not caught.
                    InstallManager.LOG.error(
                        "Failed to prepare session {}",
                        (session as InstallSession).id,
                        e
                    )
                    val string2 = (`$context` as GBApplication).getString(
                        R.string.installation_failed_
                    )
                    ParsedFiles.Unsupported(string2)
                }
            }

            // 1 to 4 and 6 to 8 wait in ParsedFilesCoroutineParked.kt
            5.toByte() -> {
                result.throwOnFailure()
                val packageManager = `$context` as PackageManager
                // Each package becomes an InstalledApp. Its label comes from the application
                // label, or falls back to the package name when applicationInfo is null.
                return (files as List<PackageInfo>)
                    .map { pkg ->
                        val appInfo = pkg.applicationInfo
                        val appName = appInfo?.let { packageManager.getApplicationLabel(it).toString() }
                            ?: pkg.packageName
                        // The third argument is true only when FLAG_SYSTEM is set and the package
                        // is not in the session set. A null applicationInfo counts as flags 0 and
                        // gives false. A system package listed in the set also gives false.
                        InstalledApp(
                            pkg.packageName,
                            appName,
                            (appInfo?.flags
                                ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0 && !((session as Set<*>).contains(
                                pkg.packageName
                            ))
                        )
                    }
            }
            // 9 waits in ParsedFilesCoroutineParked.kt
            10.toByte() -> {
                val settings = files as VitaBridgeWeatherSettings
                result.throwOnFailure()
                val action = session as LocationAction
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
                (session as VitaBridgeWeatherSettings).finishLocation(files as LocationAction, `$context` as String?)
                return Unit
            }
            12.toByte() -> {
                result.throwOnFailure()
                // The weigh-ins of the weight detail screen, read by the screen itself.
                return (`$context` as VitaBridgeWeightDetailActivity).loadWeightItems((session as Instant).toEpochMilli(), files as LocalDate)
            }
            13.toByte() -> {
                result.throwOnFailure()
                val applicationContext =
                    (session as VitaBridgeWorkoutDetailActivity).applicationContext
                val workout = files as UnifiedWorkout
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
                for (uri in files as List<Uri>) {
                    try {
                        // When no file name can be resolved, "workout" is used as the subject.
                        val subject = VitaBridgeWorkoutsFragment.resolvePickedFileName(context, uri) ?: "workout"
                        // readBoundedBytes reads the stream, which use then closes. A null stream
                        // or an empty read counts as rejected without calling importBytes.
                        val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
                            with(VitaBridgeWorkoutInboxScanner) { stream.readBoundedBytes() }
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
