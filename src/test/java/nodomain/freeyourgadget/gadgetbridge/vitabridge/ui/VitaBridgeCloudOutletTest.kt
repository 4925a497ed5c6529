/*
 * Tests the cloud outlet on the data outlets screen under Robolectric, against CloudServerStandIn.
 * setUp runs WorkManager synchronously and grants only read permissions. It also inserts, as
 * another package, 1234 steps at yesterday noon and a 72.5 kg weigh-in from 40 days ago, then
 * registers an email account with the mailed code, saves its session and enables cloud. The tests
 * then press Sync now, run a 90-day backfill, or resume a backfill from a checkpoint. Each
 * compares what the server stored, keyed by (record_type, record_key). The last test checks the
 * prompts copied to the clipboard. The helpers click through to a clickable ancestor and poll the
 * looper.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.vitabridge.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standins.CloudServerStandIn
import standins.HealthConnectStandIn
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class VitaBridgeCloudOutletTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * Captured once per test instance, so the weigh-in's age is fixed relative to setUp.
     */
    private val now = Instant.now()
    private val yesterday = LocalDate.now(ZoneId.systemDefault()).minusDays(1)
    /**
     * Noon in the system zone keeps the steps inside yesterday's local day even though the
     * record's offsets are UTC. The daily_summary key checked later is yesterday's ISO date.
     */
    private val yesterdayNoon = yesterday.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
    private val email = "cleo@example.org"

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        StandIns.start(app)
        CloudServerStandIn.reset()
        // Keeps only permission strings that contain "READ_", so the app receives read grants
        // alone.
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app).filter { "READ_" in it })
        // A band app wrote yesterday's steps and, 40 days ago, a weigh-in to Health Connect.
        HealthConnectStandIn.actingAs("com.example.band") {
            runBlocking {
                HealthConnectClient.getOrCreate(app).insertRecords(listOf(
                    StepsRecord(yesterdayNoon, ZoneOffset.UTC, yesterdayNoon.plusSeconds(1800), ZoneOffset.UTC, 1234, Metadata.autoRecorded(Device(type = 0))),
                    WeightRecord(now.minus(Duration.ofDays(40)), ZoneOffset.UTC, Mass.kilograms(72.5), Metadata.manualEntry()),
                ))
            }
        }
        // The server URL comes from the "vb_cloud_server" preference. The !! makes setUp fail if
        // that key is not set by this point.
        val client = VitaBridgeCloudClient(PreferenceManager.getDefaultSharedPreferences(app).getString("vb_cloud_server", null)!!)
        // Registration goes straight through the client with the code read from the server's
        // mailbox, without touching the UI.
        client.sendEmailCode(email, "register", null, "en")
        VitaBridgeSecretStore(app).saveCloudV1Session(
            client.registerWithEmail(email, CloudServerStandIn.mailbox(email)!!, "secret-pass", "UTC", "Pixel", null))
        VitaBridgePrefs(app).setCloudEnabled(true)
    }

    @Test
    fun syncNowUploadsTheRecentDaysToTheCloud() {
        val activity = Robolectric.buildActivity(VitaBridgeDataOutletsActivity::class.java).setup().get()
        click(text(activity, "Sync now")!!)
        // syncingCloud is cleared when the sync ends, whether or not it succeeds. The assertions
        // below tell the two cases apart.
        waitFor { !activity.syncingCloud }

        val records = stored()
        // getValue throws if no daily_summary for yesterday was stored.
        assertEquals(1234, records.getValue("daily_summary" to yesterday.toString()).getJSONObject("payload").getInt("steps"))
        // The weigh-in lies outside the 30 days of a first sync.
        assertTrue(records.keys.none { it.first == "body_composition" })
        // The sync leaves a delivery log entry whose sink is "cloud", whose kind is "sync" and
        // whose success is true.
        val entry = VitaBridgeHealthStore(app).getDeliveryLog().first()
        assertEquals(listOf("cloud", "sync", "true"), listOf(entry.sinkId, entry.kind, entry.success.toString()))
    }

    @Test
    fun historyBackfillUploadsOlderDaysAndShowsItsProgress() {
        val activity = Robolectric.buildActivity(VitaBridgeDataOutletsActivity::class.java).setup().get()
        // Opens the history menu, picks 90 days and confirms the dialog.
        click(text(activity, "Upload history")!!)
        click(text(activity, "Last 90 days")!!)
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        // The backfill waits for a network; the test driver reports one.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("VitaBridgeCloudBackfill").get().single()
        // Marking the constraints met releases the queued work, which then runs on the synchronous
        // executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Waits until the screen shows the finished state. waitFor allows up to 90 s.
        waitFor { texts(activity).any { it.startsWith("succeeded · ") } }

        val records = stored()
        val weighIn = records.entries.single { it.key.first == "body_composition" }.value
        assertEquals(72.5, weighIn.getJSONObject("payload").getDouble("weight_kg"), 0.001)
        assertTrue(records.keys.any { it.first == "daily_summary" })
        val progress = texts(activity).single { it.startsWith("succeeded · ") }
        // Nothing else uploads in this test, so the server's total record count must equal both
        // the progress count and the total.
        assertEquals("succeeded · ${records.size} of ${records.size}", progress)
    }

    @Test
    fun aStoppedBackfillResumesFromItsCheckpoint() {
        // A 90-day backfill stopped after the last 30 days: its checkpoint points at the day before.
        val prefs = VitaBridgePrefs(app)
        // A 90-day range with its cursor 31 days before today stands for a stopped run.
        prefs.cloudBackfillRange = "90d"
        prefs.cloudBackfillResumeCursorDate = yesterday.minusDays(30).toString()
        val activity = Robolectric.buildActivity(VitaBridgeDataOutletsActivity::class.java).setup().get()
        click(text(activity, "Upload history")!!)
        click(text(activity, "Resume the stopped upload (90d)")!!)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("VitaBridgeCloudBackfill").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitFor { texts(activity).any { it.startsWith("succeeded · ") } }

        // Only the days older than the checkpoint went up: the weigh-in, not yesterday's steps.
        val records = stored()
        assertTrue(records.keys.any { it.first == "body_composition" })
        // Yesterday lies newer than the cursor, so its summary must not be uploaded.
        assertTrue(records.keys.none { it == "daily_summary" to yesterday.toString() })
        // When the resumed backfill succeeds, the cursor is cleared to an empty string.
        assertEquals("", prefs.cloudBackfillResumeCursorDate)
    }

    @Test
    fun moreFormatsCopyTheChosenPromptWithTheKey() {
        // The session is read first because its server and mcpToken make up the expected prompt
        // text.
        val session = VitaBridgeSecretStore(app).cloudV1Session()!!
        val activity = Robolectric.buildActivity(VitaBridgeDataOutletsActivity::class.java).setup().get()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        click(text(activity, "More formats")!!)
        click(text(activity, "Universal prompt")!!)
        click(text(ShadowDialog.getLatestDialog().window!!.decorView, "REST-only prompt")!!)
        click(text(activity, "Copy")!!)
        // The expected text is the REST-only format resource filled with the health endpoint, the
        // guide URL and the token.
        assertEquals(activity.getString(R.string.vb_cloud_prompt_rest_only, "${session.server}/v1/health", "${session.server}/v1/health/guide", session.mcpToken),
            clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Collapsed again, the card copies the universal prompt.
        click(text(activity, "More formats")!!)
        click(text(activity, "Copy connect prompt")!!)
        val prompt = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The universal prompt carries the token inside a Bearer header.
        assertTrue(prompt.startsWith("Connect to my VitaBridge") && prompt.contains("Bearer ${session.mcpToken})"))
    }

    /** The records the stand-in stored for the account, by (type, key). */
    private fun stored(): Map<Pair<String, String>, JSONObject> =
        CloudServerStandIn.account(email)!!.records.values.associateBy { it.getString("record_type") to it.getString("record_key") }

    /**
     * Walks up to the first ancestor that has a click listener and clicks it. A view with no such
     * ancestor ends in a ClassCastException at the root's parent. One idle pass follows.
     */
    private fun click(view: View) {
        var target = view
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Unlike the body calibration test, this includes hidden TextViews.
     */
    private fun texts(activity: VitaBridgeDataOutletsActivity): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (view is TextView) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun text(activity: VitaBridgeDataOutletsActivity, value: String): View? = text(activity.window.decorView, value)

    /**
     * Returns the first TextView in pre-order whose whole text equals value, or null.
     */
    private fun text(root: View, value: String): View? {
        fun find(view: View): View? {
            if (view is TextView && view.text.toString() == value) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        return find(root)
    }

    /**
     * Makes up to 900 rounds of 100 ms, about 90 s, idling before each check so that backfill and
     * network callbacks are delivered.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(900) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("condition not met")
    }
}
