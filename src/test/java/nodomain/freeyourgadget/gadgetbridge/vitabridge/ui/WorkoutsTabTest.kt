/*
 * Covers the Workouts tab of ControlCenterv2 and the screens behind it. These include one run from
 * the local database, an imported GPX file and Health Connect shown as a single workout, the
 * category filter, the detail view with splits and deletion, and the share target. The remaining
 * cases are picking FIT files and scanning an inbox folder. Imported workouts live in
 * VitaBridgeImportedWorkoutStore, and files to import are written under DocumentTreeStandIn.root
 * and reached through document URIs. Loads run in the background and report through
 * fragment.lastResult, so tests wait with waitFor, which throws on timeout. The tab's activity
 * controller is kept in main so stop can tear it down after each test.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.ScanStatus
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeImportedWorkoutStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeWorkoutInboxScanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standins.DocumentTreeStandIn
import standins.HealthConnectStandIn
import standins.StandIns
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

/** The Workouts tab, a workout's detail, file import and the inbox folder. */
@RunWith(RobolectricTestRunner::class)
class WorkoutsTabTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * The day the workout fixtures fall on. showWeek opens the week that starts on it.
     */
    private val runDay = LocalDate.of(2024, 5, 6)

    @Before
    fun start() {
        StandIns.start(app)
        // Clearing the cache keeps workouts loaded by an earlier test from showing in this one.
        VitaBridgeWorkoutCache.invalidate()
    }

    /** The workout cache's change counter outlives each test: a tab left open would reload on later tests' changes. */
    @After
    fun stop() {
        // main is set only when a test opens the tab, so tests that never open it skip the
        // teardown.
        if (::main.isInitialized) main.pause().stop().destroy()
    }

    private fun resource(name: String): ByteArray = javaClass.getResourceAsStream("/workouts/$name")!!.readBytes()

    /**
     * Copies a bundled fixture into the Download folder of the document tree so it gets a document
     * id and URI.
     */
    private fun shared(name: String): File = File(DocumentTreeStandIn.root, "Download/$name").apply {
        parentFile!!.mkdirs()
        writeBytes(resource(name))
    }

    private fun documentUri(file: File): Uri = DocumentsContract.buildDocumentUri(DocumentTreeStandIn.AUTHORITY, DocumentTreeStandIn.idOf(file))

    /** Runs the main looper until [done] holds, giving the background loads time to finish. */
    private fun waitFor(done: () -> Boolean) {
        // 100 rounds of 200 ms looper time plus a 50 ms sleep. A load that never finishes fails
        // here with "timed out" rather than at a later assert.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches only shown TextViews, clicks the first ancestor with a listener, and then runs the
     * posted main-looper work so the click's effects are visible.
     */
    private fun click(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.isShown && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        generateSequence(find(root) ?: throw AssertionError("no '$text'")) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private lateinit var main: ActivityController<ControlCenterv2>

    private fun workoutsTab(): Pair<ControlCenterv2, VitaBridgeWorkoutsFragment> {
        main = Robolectric.buildActivity(ControlCenterv2::class.java).setup()
        val activity = main.get()
        activity.navigateToVitaBridgeTab(1)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<VitaBridgeWorkoutsFragment>().single()
        return activity to fragment
    }

    private fun showWeek(fragment: VitaBridgeWorkoutsFragment, day: LocalDate) {
        // Switches the tab to the week of the given day, then waits until the loaded result's week
        // starts on that day.
        VitaBridgeWorkoutsFilterChange(fragment, 1).invoke(day)
        waitFor { fragment.lastResult?.weeklyStats?.weekStart == day }
    }

    @Test
    fun localDatabaseImportedFileAndHealthConnectShowAsOneWorkoutOfTheWeek() {
        val watch = GBDevice("AA:BB:CC:00:00:01", "Stratos", null, DeviceType.UNKNOWN)
        app.deviceManager.add(watch)
        // This run starts 10 s after and ends 30 s before the Health Connect session below. The
        // asserts expect this database run, the GPX file and that session to merge into one
        // session.
        GBApplication.acquireDB().use { db ->
            db.daoSession.baseActivitySummaryDao.insert(BaseActivitySummary().apply {
                name = "Lunch run"
                startTime = Date.from(Instant.parse("2024-05-06T07:00:10Z"))
                endTime = Date.from(Instant.parse("2024-05-06T07:12:30Z"))
                activityKind = ActivityKind.RUNNING.code
                setDevice(DBHelper.getDevice(watch, db.daoSession))
                userId = DBHelper.getUser(db.daoSession).id
            })
        }
        VitaBridgeImportedWorkoutStore.importBytes(app, resource("morning_run.gpx"), "morning_run.gpx")
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app))
        // Inserts as another app's package, so the session has a different origin from this app.
        HealthConnectStandIn.actingAs("com.example.tracker") {
            runBlocking {
                HealthConnectClient.getOrCreate(app).insertRecords(listOf(ExerciseSessionRecord(
                    Instant.parse("2024-05-06T07:00:00Z"), ZoneOffset.UTC, Instant.parse("2024-05-06T07:13:00Z"), ZoneOffset.UTC,
                    Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "Run", exerciseRoute = null,
                )))
            }
        }
        val (activity, fragment) = workoutsTab()
        showWeek(fragment, runDay)

        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), "Lunch run" in shown)
        // The merged card names the device and counts three sources, and the week holds one
        // session of about 2.2 km.
        assertTrue(shown.toString(), "Stratos · 3 sources" in shown)
        assertEquals(1, fragment.lastResult!!.weeklyStats.sessionCount)
        assertEquals(2.2, fragment.lastResult!!.weeklyStats.totalDistanceKm, 0.05)

        // Filtering to cycling hides the merged run and leaves the empty-state text.
        fragment.selectCategory(WorkoutCategory.CYCLING)
        assertTrue("No matching workouts" in texts(activity.window.decorView))
    }

    @Test
    fun filterBannerNamesTheCategoryPickedLast() {
        val (activity, fragment) = workoutsTab()
        waitFor { fragment.lastResult != null }
        fragment.selectCategory(WorkoutCategory.RUNNING)
        // Picking cycling after running replaces the earlier pick, so the banner names only
        // cycling.
        fragment.selectCategory(WorkoutCategory.CYCLING)
        shadowOf(Looper.getMainLooper()).idle()
        val banner = app.getString(nodomain.freeyourgadget.vitabridge.R.string.vb_workouts_filter_active, fragment.categoryLabel(WorkoutCategory.CYCLING))
        assertTrue(texts(activity.window.decorView).toString(), banner in texts(activity.window.decorView))
    }

    @Test
    fun importedRunOpensInDetailWithRouteSplitsAndHeartRateAndCanBeDeleted() {
        VitaBridgeImportedWorkoutStore.importBytes(app, resource("morning_run.gpx"), "morning_run.gpx")
        val (activity, fragment) = workoutsTab()
        showWeek(fragment, runDay)
        click(activity.window.decorView, "Morning Run")

        val intent = shadowOf(activity).nextStartedActivity
        // Pausing the tab's activity before opening the detail screen lets the later resume bring
        // the tab back to the foreground.
        main.pause()
        val detail = Robolectric.buildActivity(VitaBridgeWorkoutDetailActivity::class.java, intent).setup().get()
        // currentTrackSummary is set once the track has been parsed in the background.
        waitFor { detail.currentTrackSummary != null }
        val shown = texts(detail.window.decorView)
        assertTrue(shown.toString(), "Ascent 10 m · descent 10 m" in shown)
        assertTrue(shown.toString(), "Avg 138 · max 150 bpm" in shown)
        // Two whole kilometres at 5:34 /km and the last 0.22 km
        assertEquals(listOf("1", "2", "0.22"), (0 until detailRows(detail).childCount).map {
            ((detailRows(detail).getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString()
        })
        assertTrue(shown.toString(), "Fastest km 5:34 /km" in shown)

        click(detail.window.decorView, "Delete")
        click(dialogRoot(), "Delete")
        // Confirming the deletion removes the stored record and finishes the detail screen.
        waitFor { detail.isFinishing }
        assertTrue(VitaBridgeImportedWorkoutStore.listInRange(app, 0, Long.MAX_VALUE).isEmpty())
        // Back on the tab, the shown past week no longer lists the run
        main.resume()
        // Resuming the tab reloads the shown week, which no longer contains the run.
        waitFor { "Morning Run" !in texts(activity.window.decorView) }
    }

    private fun detailRows(detail: VitaBridgeWorkoutDetailActivity): ViewGroup =
        detail.findViewById(nodomain.freeyourgadget.vitabridge.R.id.vb_detail_splits_rows)

    @Test
    fun sharedGpxIsImportedAndWrittenToHealthConnectWithItsRoute() {
        // Enables Health Connect writing through the preference and grants the declared
        // permissions, so the import also writes a session.
        PreferenceManager.getDefaultSharedPreferences(app).edit { putBoolean("health_connect_enabled", true) }
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app))
        // An ACTION_SEND with the GPX MIME type and an EXTRA_STREAM document URI, the form another
        // app uses to share a file.
        val send = Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
            .putExtra(Intent.EXTRA_STREAM, documentUri(shared("morning_run.gpx")))
        val importer = Robolectric.buildActivity(VitaBridgeWorkoutImportActivity::class.java, send).setup().get()
        // The import activity finishes by itself and reports the count in a toast.
        waitFor { importer.isFinishing }
        assertEquals("Imported 1.", ShadowToast.getTextOfLatestToast())

        val record = VitaBridgeImportedWorkoutStore.listInRange(app, 0, Long.MAX_VALUE).single()
        assertEquals("Morning Run", record.title)
        assertEquals("OpenTracks", record.sourceLabel)
        assertEquals(WorkoutCategory.RUNNING, record.category)
        // About 2.22 km, within 5 m.
        assertEquals(2220.0, record.distanceMeters!!, 5.0)
        waitFor { HealthConnectStandIn.stored().isNotEmpty() }
        val session = HealthConnectStandIn.stored().single() as android.health.connect.datatypes.ExerciseSessionRecord
        assertEquals("Morning Run", session.title.toString())
        // Every point but the last, taken at the session's end, which Health Connect refuses
        assertEquals(37, session.route!!.routeLocations.size)
    }

    @Test
    fun fitPickedInTheTabIsImportedOnceAndShownInItsWeek() {
        val (activity, fragment) = workoutsTab()
        // Each pick presses Import and then Import files, and answers the resulting
        // ACTION_OPEN_DOCUMENT request with the file's document URI.
        val pick = { file: File ->
            click(activity.window.decorView, "Import")
            click(dialogRoot(), "Import files")
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(documentUri(file)))
        }
        pick(shared("evening_ride.fit"))
        waitFor { fragment.lastResult?.workouts?.isNotEmpty() == true }
        assertEquals("Imported workouts: 1", ShadowToast.getTextOfLatestToast())
        val ride = fragment.lastResult!!.workouts.single()
        assertEquals("Evening Ride", ride.title)
        assertEquals(WorkoutCategory.CYCLING, ride.category)
        // The ride falls in the week that starts on runDay.
        assertEquals(LocalDate.of(2024, 5, 6), fragment.lastResult!!.weeklyStats.weekStart)
        assertEquals(9960.0, ride.distanceMeters!!, 30.0)
        assertEquals(410, ride.activeCaloriesKcal)
        // The 61 heart rates of the file are counted whole although the series keeps 48
        assertEquals(61, ride.hrSampleCount)
        assertTrue("Evening Ride" in texts(activity.window.decorView))

        // The same file is picked again. The store recognises it, so nothing is imported and the
        // toast counts one already known.
        pick(File(DocumentTreeStandIn.root, "Download/evening_ride.fit"))
        waitFor { ShadowToast.getTextOfLatestToast() == "Imported 0, already known 1, unreadable 0" }
    }

    @Test
    fun filesDroppedIntoTheChosenInboxFolderAreImported() {
        val inbox = File(DocumentTreeStandIn.root, "Workouts").apply { mkdirs() }
        File(inbox, "morning_run.gpx").writeBytes(resource("morning_run.gpx"))
        // A file that is not a workout sits beside the GPX. It is not imported, so the first toast
        // counts one.
        File(inbox, "notes.txt").writeText("not a workout")
        val (activity, fragment) = workoutsTab()
        click(activity.window.decorView, "Import")
        click(dialogRoot(), "Set up an inbox folder")
        // Answering the folder picker triggers a first scan of the chosen folder right away.
        DocumentTreeStandIn.pickFolder(activity, inbox)
        waitFor { ShadowToast.getTextOfLatestToast() == "Imported workouts: 1" }
        // The folder's display name is kept in preferences and later labels the inbox entry.
        assertEquals("Workouts", PreferenceManager.getDefaultSharedPreferences(app).getString("vitabridge_workout_inbox_display_name", null))

        // Resetting the toasts keeps the next wait from matching the earlier toast, which has the
        // same text.
        ShadowToast.reset()
        // A file placed in a subfolder is imported too, so the scan descends into subfolders.
        File(inbox, "sub").mkdirs()
        File(inbox, "sub/evening_ride.fit").writeBytes(resource("evening_ride.fit"))
        click(activity.window.decorView, "Import")
        click(dialogRoot(), "Inbox folder: Workouts")
        click(dialogRoot(), "Scan now")
        waitFor { ShadowToast.getTextOfLatestToast() == "Imported workouts: 1" }
        // Both files are now stored, including the one from the subfolder.
        assertEquals(listOf("Morning Run", "Evening Ride"), VitaBridgeImportedWorkoutStore.listInRange(app, 0, Long.MAX_VALUE).map { it.title })

        // Once a minute at most unless forced; a forced scan finds nothing new
        assertEquals(ScanStatus.THROTTLED, runBlocking { VitaBridgeWorkoutInboxScanner.scanNow(app, false) }.status)
        click(activity.window.decorView, "Import")
        click(dialogRoot(), "Inbox folder: Workouts")
        click(dialogRoot(), "Scan now")
        // Scan now from the sheet runs despite the throttle, finds both files already known and
        // names the folder in its toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Workouts has no new workouts" }
    }
}
