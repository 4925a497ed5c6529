/*
 * Tests uploading a stored workout to Endurain through the app's real screens. The test logs in
 * through the settings group and the OAuth browser callback, opens the run from the Workouts tab
 * down to WorkoutDetailsActivity, uploads from its fragment, and compares what
 * EndurainServerStandIn then holds. start inserts one running summary for the watch and records
 * the ids the server already holds, so held() sees only this test's uploads. waitFor, find and
 * click drive the main looper and the view tree. Every ControlCenterv2 that openWorkout builds is
 * kept in opened and taken down in stop.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.Preference
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.appbar.MaterialToolbar
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.activities.externalservices.ExternalServiceSettingsFragment
import nodomain.freeyourgadget.gadgetbridge.activities.externalservices.OnlineFitnessTrackersPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalServiceOAuthCallbackActivity
import nodomain.freeyourgadget.gadgetbridge.externalservices.endurain.EndurainService
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsGroupActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutCache
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutDetailActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutsFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutsFilterChange
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import standins.EndurainServerStandIn
import standins.StandIns
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.Date

/** Uploading a workout to an online service (Endurain) after logging in to it. */
@RunWith(RobolectricTestRunner::class)
class WorkoutUploadTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    private val watch = GBDevice("AA:BB:CC:00:00:16", "Stratos", null, DeviceType.UNKNOWN)
    /**
     * The row id returned by the insert in start. rename and the direct uploadNew call load the
     * summary by this id.
     */
    private var summaryId = 0L
    /**
     * The ids the server held before this test began. The server's activity list is kept across
     * tests, so held() filters these out.
     */
    private lateinit var heldBefore: Set<Int>
    private val opened = mutableListOf<ActivityController<ControlCenterv2>>()

    /** The workout cache's change counter outlives each test: a tab left open would reload on later tests' changes. */
    @After
    fun stop() {
        // Each main screen that openWorkout built goes through pause, stop and destroy in that
        // order.
        opened.forEach { it.pause().stop().destroy() }
    }

    /** The activities the service holds that this test uploaded. */
    private fun held() = EndurainServerStandIn.activities(EndurainServerStandIn.USER).filter { it.id !in heldBefore }

    @Before
    fun start() {
        StandIns.start(app)
        // Taken before anything is uploaded, so held() can later count only new activities.
        heldBefore = EndurainServerStandIn.activities(EndurainServerStandIn.USER).map { it.id }.toSet()
        // The cache is invalidated before the summary below is written, so the tab's next load
        // does not reuse a list that an earlier test left.
        VitaBridgeWorkoutCache.invalidate()
        // The watch is registered with the app's device manager. The summary below is linked to
        // the watch's database row through DBHelper.getDevice.
        app.deviceManager.add(watch)
        GBApplication.acquireDB().use { db ->
            summaryId = db.daoSession.baseActivitySummaryDao.insert(BaseActivitySummary().apply {
                name = "Lunch run"
                // Start and end are 30 minutes apart. The upload test checks this span as 1800
                // seconds held by the service.
                startTime = Date.from(Instant.parse("2024-05-06T07:00:10Z"))
                endTime = Date.from(Instant.parse("2024-05-06T07:30:10Z"))
                activityKind = ActivityKind.RUNNING.code
                // The distance of 5200 m is what the service reports back after the upload.
                summaryData = """{"distanceMeters": 5200, "caloriesBurnt": 310, "averageHR": 151}"""
                setDevice(DBHelper.getDevice(watch, db.daoSession))
                userId = DBHelper.getUser(db.daoSession).id
            })
        }
    }

    /**
     * Allows up to 100 rounds. Each round idles the main looper by 200 ms, checks the condition,
     * then sleeps 50 ms of real time so work on other threads can finish. That gives about 5 s of
     * wall time before the AssertionError.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * Searches depth first and returns the first shown TextView whose text equals text exactly, or
     * null when none does.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.isShown && v.text.toString() == text) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    private fun click(root: View, text: String) {
        // Climbs from the matched text through its parents to the first view with a click
        // listener, so a label inside a clickable row still works. first throws if no view in the
        // chain has a listener. The idle afterwards runs what the click posted.
        generateSequence(find(root, text) ?: throw AssertionError("no '$text'")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settings, third-party integrations, online services: logs in to Endurain in the browser. */
    private fun logIn() {
        // Opens the settings group for the key "third_party", the first screen of the path to the
        // online services.
        val group = Robolectric.buildActivity(VitaBridgeSettingsGroupActivity::class.java, VitaBridgeDialogs.createIntent(app, "third_party", null)).setup().get()
        click(group.window.decorView, "Online fitness services")
        // The services screen is built from the intent that the group screen started when its row
        // was clicked.
        val services = Robolectric.buildActivity(OnlineFitnessTrackersPreferencesActivity::class.java, shadowOf(group).nextStartedActivity).setup().get()
        val settings = services.supportFragmentManager.findFragmentByTag("endurain") as ExternalServiceSettingsFragment
        // The Endurain server preference already holds the service's url in the default
        // preferences file, named packageName + "_preferences".
        assertEquals(EndurainServerStandIn.url, app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).getString("endurain_server", null))
        // Clicking the login preference should start the browser sign-in, checked next as an
        // ACTION_VIEW intent whose data string is the sign-in address.
        settings.findPreference<Preference>("endurain_login")!!.performClick()
        val browser = shadowOf(services).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The user signs in on the service's page; the browser follows its redirect to the app
        val callback = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
            EndurainServerStandIn.browserSignIn(browser.dataString!!, EndurainServerStandIn.USER, EndurainServerStandIn.PASSWORD)))
        // Resolving the redirect intent through the package manager checks that the manifest
        // routes it to the OAuth callback activity, rather than only building that class directly.
        assertEquals(ExternalServiceOAuthCallbackActivity::class.java.name, app.packageManager.resolveActivity(callback, 0)!!.activityInfo.name)
        Robolectric.buildActivity(ExternalServiceOAuthCallbackActivity::class.java, callback).setup()
        // Waits in two stages: first until the login is stored, then until the settings screen's
        // login summary shows the logged-in text.
        waitFor { EndurainService.isLoggedIn(app) }
        waitFor { settings.findPreference<Preference>("endurain_login")!!.summary == "Logged in to ${EndurainServerStandIn.url}" }
    }

    /** Workouts tab, the run's detail, its device's workout screen. */
    private fun openWorkout(): WorkoutDetailsActivity {
        // Added to opened so that stop takes it down after the test.
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().also { opened += it }.get()
        // Tab index 1 is the Workouts tab. The idle that follows lets its fragment attach before
        // it is looked up.
        main.navigateToVitaBridgeTab(1)
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<VitaBridgeWorkoutsFragment>().single()
        // Moves the tab's filter to the run's day so that "Lunch run" is listed.
        VitaBridgeWorkoutsFilterChange(tab, 1).invoke(LocalDate.of(2024, 5, 6))
        waitFor { find(main.window.decorView, "Lunch run") != null }
        click(main.window.decorView, "Lunch run")
        // The detail screen is built from the intent the main screen started when the run was
        // clicked. Likewise, the device workout screen is built from the detail screen's intent.
        val detail = Robolectric.buildActivity(VitaBridgeWorkoutDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        click(detail.window.decorView, "Device details")
        return Robolectric.buildActivity(WorkoutDetailsActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
    }

    private fun fragment(screen: WorkoutDetailsActivity) = screen.supportFragmentManager.fragments.filterIsInstance<WorkoutDetailsFragment>().single()

    /**
     * Waits for an outcome that is a different object (!==) from the one held before. An outcome
     * equal to the previous one still ends the wait if it is a new instance.
     */
    private fun upload(fragment: WorkoutDetailsFragment): WorkoutUploader.SyncOutcome {
        val before = fragment.lastOutcome
        // single() fails unless exactly one upload target is defined.
        fragment.uploadTo(WorkoutUploadTargets.ALL.single())
        waitFor { fragment.lastOutcome != null && fragment.lastOutcome !== before }
        return fragment.lastOutcome!!
    }

    /**
     * Loads the stored run, changes its name and writes it back, so the stored run no longer
     * matches what was uploaded.
     */
    private fun rename(name: String) = GBApplication.acquireDB().use { db ->
        db.daoSession.baseActivitySummaryDao.update(db.daoSession.baseActivitySummaryDao.load(summaryId).apply { this.name = name })
    }

    @Test
    fun loggedInUserUploadsAWorkoutFromItsScreenAndTheServiceHoldsIt() {
        logIn()
        // The tokens are kept encrypted: neither the key nor the token is readable in the file
        val raw = app.getSharedPreferences(EndurainService.TOKEN_FILE, Context.MODE_PRIVATE).all
        val token = EndurainService.tokens(app).accessToken!!
        assertTrue(raw.isNotEmpty())
        assertFalse(raw.toString(), raw.keys.any { "access_token" in it } || raw.values.any { token in it.toString() })

        val screen = openWorkout()
        val toolbar = screen.findViewById<MaterialToolbar>(R.id.workout_details_toolbar)
        // The upload item is checked only once it exists and is visible, which may happen after
        // the screen has been built.
        waitFor { toolbar.menu.findItem(R.id.activity_action_upload)?.isVisible == true }
        val item = toolbar.menu.findItem(R.id.activity_action_upload).subMenu!!.findItem(R.id.activity_action_upload_endurain)
        assertTrue(item.isVisible)
        // The item is selected through onMenuItemSelected with the options panel feature, the same
        // way a toolbar menu click is delivered.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        waitFor { fragment(screen).lastOutcome != null }

        // The cast fails the test unless the outcome is Uploaded.
        val outcome = fragment(screen).lastOutcome as WorkoutUploader.SyncOutcome.Uploaded
        val held = held().single()
        // The remote id is a string while the server's id is an Int, so the server's id is
        // compared through toString.
        assertEquals(outcome.remoteActivityId, held.id.toString())
        assertEquals("Lunch run", held.name)
        assertEquals("Running", held.sport)
        assertEquals(Instant.parse("2024-05-06T07:00:10Z"), held.start)
        // The expected 1800 s comes from the 30-minute span set in start, with a tolerance of 0.5.
        assertEquals(1800.0, held.seconds, 0.5)
        assertEquals(5200.0, held.distanceMeters, 0.5)
        // Sent again unchanged, nothing more is uploaded
        assertEquals(WorkoutUploader.SyncOutcome.AlreadyInStep, upload(fragment(screen)))
        assertEquals(1, held().size)
    }

    @Test
    fun expiredTokenIsRefreshedDeletedActivityIsUploadedAgainAndARevokedLoginFails() {
        logIn()
        // fragment is reassigned after each rename, because a fresh workout screen is opened each
        // time.
        var fragment = fragment(openWorkout())
        val first = upload(fragment) as WorkoutUploader.SyncOutcome.Uploaded

        // An hour later the access token has expired: it is refreshed and the changed run replaces the file
        EndurainServerStandIn.expireAccessTokens()
        rename("Lunch run by the lake")
        fragment = fragment(openWorkout())
        assertEquals(WorkoutUploader.SyncOutcome.Resynced(first.remoteActivityId), upload(fragment))
        assertEquals("Lunch run by the lake", held().single().name)

        // The user deleted it on the service: it is uploaded again as a new activity
        EndurainServerStandIn.deleteActivity(first.remoteActivityId.toInt())
        val again = upload(fragment) as WorkoutUploader.SyncOutcome.Uploaded
        assertTrue(again.remoteActivityId != first.remoteActivityId)
        // Still only one, because the deleted activity is gone and the new upload replaced it.
        assertEquals(1, held().size)

        // The user revoked the app's access: the refresh is refused, the login ends, nothing is sent
        EndurainServerStandIn.revokeAccess(EndurainServerStandIn.USER)
        EndurainServerStandIn.expireAccessTokens()
        rename("Lunch run, revoked")
        fragment = fragment(openWorkout())
        assertEquals(WorkoutUploader.SyncOutcome.Failed(null), upload(fragment))
        assertFalse(EndurainService.isLoggedIn(app))
        assertEquals("Lunch run by the lake", held().single().name)
        // Called directly after the login has ended, uploadNew returns Failed("Not logged in") for
        // the stored summary.
        assertEquals(WorkoutUploader.SyncOutcome.Failed("Not logged in"),
            WorkoutUploader.uploadNew(app, watch, { null }, WorkoutUploadTargets.ALL.single(),
                GBApplication.acquireDbReadOnly().use { it.daoSession.baseActivitySummaryDao.load(summaryId) }, "hash", null))
    }
}
