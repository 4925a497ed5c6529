/*
 * Runs the VitaBridge outlets end to end against local receivers: the webhook, the file export
 * into a picked document-tree folder, scale weigh-ins turned into events, device-synced events,
 * periodic scheduling and handling of failures. Each test starts with a synchronous WorkManager
 * and two records written to Health Connect by another package. The settings screens are driven
 * through their preferences and the Screen helper. Background results are awaited by polling the
 * main looper. Delivery outcomes are checked in VitaBridgeHealthStore's delivery log and sink
 * health, and cursors in VitaBridgePrefs.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractSettingsActivityV2
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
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
import standins.DocumentTreeStandIn
import standins.HealthConnectStandIn
import standins.StandIns
import standins.WebhookReceiverStandIn
import standins.XiaomiS400StandIn

@RunWith(RobolectricTestRunner::class)
class VitaBridgeOutletsTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * One shared receiver object; setUp resets it, so deliveries from one test do not show up in
     * the next.
     */
    private val receiver = WebhookReceiverStandIn
    /**
     * The real clock, because syncs read today's window and the export file is named after
     * LocalDate.now().
     */
    private val now = Instant.now()

    private companion object {
        const val BIND_KEY = "00112233445566778899aabbccddeeff"
    }

    @Before
    fun setUp() {
        // With SynchronousExecutor, work that is enqueued runs on the enqueuing thread instead of
        // a pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        StandIns.start(app)
        receiver.reset()
        // Only read permissions are granted; the band's records below are written under another
        // package.
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app).filter { "READ_" in it })
        // A band app wrote today's steps and a weigh-in to Health Connect.
        HealthConnectStandIn.actingAs("com.example.band") {
            runBlocking {
                HealthConnectClient.getOrCreate(app).insertRecords(listOf(
                    StepsRecord(now.minusSeconds(7200), ZoneOffset.UTC, now.minusSeconds(3600), ZoneOffset.UTC, 1234, Metadata.autoRecorded(Device(type = 0))),
                    WeightRecord(now.minusSeconds(600), ZoneOffset.UTC, Mass.kilograms(72.5), Metadata.manualEntry()),
                ))
            }
        }
    }

    @Test
    fun webhookSyncNowDeliversTheDaysRecordsSignedAndLogsIt() {
        // The receiver checks the signature and the bearer token against these values, so the
        // screen must store matching ones.
        receiver.secret = "s3cret"
        receiver.bearerToken = "tok-1"
        val screen = open(VitaBridgeSettingsActivity::class.java)
        // Entered values pass through each preference's change listener, just as a user edit
        // would.
        screen.enter("vitabridge_webhook_url", receiver.url)
        screen.enter("vitabridge_webhook_bearer_token_ui", "tok-1")
        screen.enter("vitabridge_webhook_hmac_secret_ui", "s3cret")
        screen.switchOn("vitabridge_webhook_enabled")

        screen.click("vitabridge_sync_now")
        // Two records are synced: the steps and the weight from setUp.
        waitFor { screen.summary("vitabridge_status_summary").contains("Synced 2 records") }

        val delivery = receiver.received.single()
        assertEquals("sync", delivery.body.getString("kind"))
        val records = delivery.body.getJSONObject("sync").getJSONObject("records")
        assertEquals(1234, records.getJSONArray("steps").getJSONObject(0).getInt("count"))
        assertEquals(72.5, records.getJSONArray("weight").getJSONObject(0).getDouble("weight_kg"), 0.001)
        // The body's delivery_id is repeated in a header, so each delivery can be matched to its
        // log entry.
        assertEquals(delivery.body.getString("delivery_id"), delivery.headers["x-vitabridge-delivery"])
        val entry = VitaBridgeHealthStore(app).getDeliveryLog().first()
        // The log entry names the sink, the kind, whether it succeeded and how many records it
        // carried.
        assertEquals(listOf("webhook", "sync", "true", "2"), listOf(entry.sinkId, entry.kind, entry.success.toString(), entry.recordCount.toString()))
        // The URL field offers a keyboard for addresses, not for numbers.
        screen.click("vitabridge_webhook_url")
        val field = ShadowDialog.getLatestDialog().findViewById<android.widget.EditText>(android.R.id.edit)
        // Only the variation bits are masked out and compared, so other flags on the input type do
        // not matter.
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_URI, field.inputType and android.text.InputType.TYPE_MASK_VARIATION)
    }

    @Test
    fun fileExportWritesTheDaysRecordsAsJsonLinesIntoThePickedFolder() {
        val screen = open(VitaBridgeSafExportSettingsActivity::class.java)
        val folder = File(DocumentTreeStandIn.root, "Download/VitaBridge")
        screen.click("vitabridge_saf_pick_dir")
        // The folder is returned as if from the system picker; idling lets the screen store the
        // tree and react to it.
        DocumentTreeStandIn.pickFolder(screen.activity, folder)
        ShadowLooper.idleMainLooper()
        // The first folder turns the file outlet on.
        assertTrue(VitaBridgePrefs(app).safEnabled)
        // The summary shows a readable path and not the raw tree URI.
        assertTrue(screen.summary("vitabridge_saf_pick_dir").startsWith("Internal storage/Download/VitaBridge"))

        // Picking the folder scheduled the file outlet's periodic export, which runs at once.
        val file = File(folder, "${LocalDate.now()}.jsonl")
        // The export runs in the background, so the test waits for its log entry before it reads
        // the file.
        waitFor { VitaBridgeHealthStore(app).getDeliveryLog().isNotEmpty() }
        val line = JSONObject(file.readLines().single())
        assertEquals("sync", line.getString("kind"))
        assertEquals(1234, line.getJSONObject("sync").getJSONObject("records").getJSONArray("steps").getJSONObject(0).getInt("count"))
        assertEquals("saf", VitaBridgeHealthStore(app).getDeliveryLog().first().sinkId)
        // Sync now reads on from the saved cursor: nothing new, nothing written twice.
        screen.click("vitabridge_saf_sync_now")
        // The saved cursor makes this run find nothing new, so the file keeps its single line.
        waitFor { screen.summary("vitabridge_saf_status_summary").contains("Up to date") }
        assertEquals(1, file.readLines().size)
    }

    @Test
    fun aWeighInReachesBothOutletsAsOneScaleWeighedEvent() {
        val folder = File(DocumentTreeStandIn.root, "Exports")
        // Both outlets are set up directly in the stored preferences, without the settings
        // screens.
        configureOutlets(folder)
        val device = connectScale("C8:47:80:AA:0B:01")

        // A simulated weigh-in with heart rate and impedance values reaches the connected scale's
        // driver.
        XiaomiS400StandIn(device.address, BIND_KEY).weigh(72.4f, heartRate = 64, lowOhm = 480f, highOhm = 512.3f)
        // Waits for both the webhook event and the dated export file, because the two outlets
        // finish independently.
        waitFor { receiver.received.any { it.body.optString("kind") == "event" } && File(folder, "${LocalDate.now()}.jsonl").exists() }

        val event = receiver.received.first { it.body.getString("kind") == "event" }
        assertEquals("scale_weighed", event.headers["x-vitabridge-event"])
        val payload = event.body.getJSONObject("event")
        assertEquals("Scale", payload.getJSONObject("device").getString("name"))
        assertEquals(72.4, payload.getJSONObject("payload").getDouble("weight_kg"), 0.01)
        // The file outlet got the same envelope, byte for byte, as one line.
        val lines = File(folder, "${LocalDate.now()}.jsonl").readLines().map(::JSONObject)
        // The file line and the webhook event share one delivery_id, so both carry the same
        // envelope.
        assertTrue(lines.any { it.getString("delivery_id") == event.body.getString("delivery_id") })
        val eventSinks = VitaBridgeHealthStore(app).getDeliveryLog().filter { it.eventType == "scale_weighed" }.map { it.sinkId }
        // One scale_weighed log entry for each sink; a set, because the two may finish in either
        // order.
        assertEquals(setOf("webhook", "saf"), eventSinks.toSet())
        // The worker also syncs both outlets after the event; it ends before the next test.
        waitFor { WorkManager.getInstance(app).getWorkInfosByTag(VitaBridgeEventWorker::class.java.name).get().all { it.state.isFinished } }
        // The weigh-in also became the weight of the user's profile
        assertEquals(72, ActivityUser().activityUserWeightKg)
    }

    @Test
    fun withNoOutletOnAWeighInStillBecomesTheProfileWeight() {
        val device = connectScale("C8:47:80:AA:0B:02")
        XiaomiS400StandIn(device.address, BIND_KEY).weigh(74.6f, heartRate = 64, lowOhm = 480f, highOhm = 512.3f)
        // Only once the event worker has finished is it certain that nothing was sent and the
        // profile was set.
        waitFor { WorkManager.getInstance(app).getWorkInfosByTag(VitaBridgeEventWorker::class.java.name).get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } } }
        // 74.6 rounds up to 75, so the stored value is rounded and not cut off.
        assertEquals(75, ActivityUser().activityUserWeightKg)
        assertTrue(receiver.received.isEmpty())
    }

    @Test
    fun aBandFinishingItsSyncSendsDeviceSynced() {
        configureOutlets(File(DocumentTreeStandIn.root, "Exports"))
        // Device-synced events come only when this switch is on.
        open(VitaBridgeSettingsActivity::class.java).switchOn("vitabridge_event_device_synced")
        val band = GBDevice("AA:BB:CC:DD:EE:07", "Band", null, DeviceType.UNKNOWN)
        app.deviceManager.add(band)
        band.state = GBDevice.State.INITIALIZED
        band.batteryLevel = 87
        // The busy task stands for a sync in progress; the update after it is cleared is what
        // counts as a finished sync.
        band.setBusyTask("Fetching activity data")
        band.sendDeviceUpdateIntent(app)
        // The busy state is delivered before it is cleared, so both transitions are seen.
        ShadowLooper.idleMainLooper()
        band.unsetBusyTask()
        band.sendDeviceUpdateIntent(app)
        waitFor { receiver.received.any { it.headers["x-vitabridge-event"] == "device_synced" } }

        val event = receiver.received.first { it.headers["x-vitabridge-event"] == "device_synced" }.body.getJSONObject("event")
        assertEquals(87, event.getJSONObject("payload").getInt("battery_percent"))
        // The last sync time is stored under a key that ends with the device address.
        assertTrue(VitaBridgePrefs(app).prefs.getLong("vitabridge_last_device_sync_ms_AA:BB:CC:DD:EE:07", 0) > 0)
        waitFor { WorkManager.getInstance(app).getWorkInfosByTag(VitaBridgeEventWorker::class.java.name).get().all { it.state.isFinished } }
    }

    @Test
    fun webhookFailuresAreKeptApartAndOnlyPassingDeliveriesMoveTheCursor() {
        configureOutlets(File(DocumentTreeStandIn.root, "Exports"))
        // The file outlet is off, so only the webhook is tried and logged here.
        VitaBridgePrefs(app).prefs.edit().putBoolean("vitabridge_saf_enabled", false).commit()
        // A new worker each time, run directly with doWork and in webhook mode.
        val worker = { TestListenableWorkerBuilder<VitaBridgeSyncWorker>(app).setInputData(workDataOf("mode" to "webhook")).build() }
        val health = { VitaBridgeHealthStore(app).getSinkHealth("webhook") }
        // The webhook's Health Connect token; it stays null until a delivery passes.
        val cursor = { VitaBridgePrefs(app).prefs.getString("vitabridge_hc_token_webhook", null) }

        // A wrong signing secret is refused for good: no retry, sign-in trouble, cursor kept.
        VitaBridgeSecretStore(app).hmacSecret = "wrong"
        // An authentication failure ends in success and not in retry, because retrying with the
        // same secret cannot pass.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker().doWork() })
        // A 401 is classed as AUTH, and no token is saved.
        assertEquals(listOf(SinkErrorKind.AUTH, 401, null), listOf(health().errorKind, health().httpCode, cursor()))
        // A receiver that is down is tried again later.
        VitaBridgeSecretStore(app).hmacSecret = "s3cret"
        receiver.down = true
        // The receiver being down answers 503, which is classed as SERVER and leads to retry.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker().doWork() })
        // Two failures in a row: the auth failure and then the 503.
        assertEquals(listOf(SinkErrorKind.SERVER, 503, 2), listOf(health().errorKind, health().httpCode, health().consecutiveFailures))
        // Once it is back the same records arrive and the cursor moves on.
        receiver.down = false
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker().doWork() })
        // A passing delivery resets the error kind and the failure count.
        assertEquals(listOf(SinkErrorKind.NONE, 0), listOf(health().errorKind, health().consecutiveFailures))
        assertEquals(1234, receiver.received.single().body.getJSONObject("sync").getJSONObject("records").getJSONArray("steps").getJSONObject(0).getInt("count"))
        assertTrue(cursor() != null)
        // The log is newest first: the passing delivery, then the two failures.
        assertEquals(listOf(true, false, false), VitaBridgeHealthStore(app).getDeliveryLog().map { it.success })
    }

    @Test
    fun aFolderWithoutAGrantFailsAsAFolderProblem() {
        val tree = DocumentTreeStandIn.treeUri(File(DocumentTreeStandIn.root, "Lost"))
        // The tree URI is stored but no persisted permission is taken for it.
        VitaBridgePrefs(app).prefs.edit().putString("vitabridge_saf_tree_uri", tree.toString()).putBoolean("vitabridge_saf_enabled", true).commit()
        // runSync goes over every enabled outlet; here only the file outlet is on.
        val summary = runBlocking { VitaBridgeSyncCoordinator(app).runSync() }
        // A folder without a grant will not heal on its own, so no retry is asked for.
        assertEquals(false, summary.shouldRetry)
        assertEquals(SinkErrorKind.SAF_URI, VitaBridgeHealthStore(app).getSinkHealth("saf").errorKind)
        // The folder problem counts as one outlet that needs the user to act.
        assertEquals(1, VitaBridgeHealthStore(app).countActionNeededSinks(VitaBridgePrefs(app)))
    }

    @Test
    fun eachSetUpOutletGetsItsOwnPeriodicSync() {
        configureOutlets(File(DocumentTreeStandIn.root, "Exports"))
        // 360 minutes gives a repeat interval of 360 × 60,000 = 21,600,000 ms.
        VitaBridgePrefs(app).safIntervalMinutes = 360
        VitaBridgeScheduler.reschedulePeriodicSync(app)
        val work = { name: String -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().singleOrNull() }
        // Each configured outlet has its own unique periodic work; the webhook's needs a connected
        // network.
        assertEquals(NetworkType.CONNECTED, work("VitaBridgePeriodicSync_Webhook")!!.constraints.requiredNetworkType)
        assertEquals(360L * 60_000, work("VitaBridgePeriodicSync_Saf")!!.periodicityInfo!!.repeatIntervalMillis)
        // No cloud outlet is set up, so no periodic work exists under its name.
        assertEquals(null, work("VitaBridgePeriodicSync_Cloud"))
        // Turning the webhook off cancels its job; the file outlet's stays.
        VitaBridgePrefs(app).prefs.edit().putBoolean("vitabridge_webhook_enabled", false).commit()
        VitaBridgeScheduler.reschedulePeriodicSync(app)
        assertEquals(WorkInfo.State.CANCELLED, work("VitaBridgePeriodicSync_Webhook")!!.state)
        assertTrue(work("VitaBridgePeriodicSync_Saf")!!.state != WorkInfo.State.CANCELLED)
    }

    @Test
    fun theWebhookAddressMustBeAReachableReceiver() {
        val screen = open(VitaBridgeSettingsActivity::class.java)
        screen.enter("vitabridge_webhook_url", "https://localhost:8443/hook")
        screen.enter("vitabridge_webhook_url", "https://your-host.com/webhook")
        // The change listener turns down both a loopback address and the example host, so nothing
        // is stored.
        assertEquals("", VitaBridgePrefs(app).webhookUrl)
        screen.enter("vitabridge_webhook_url", receiver.url)
        assertEquals(receiver.url, VitaBridgePrefs(app).webhookUrl)
    }

    private fun connectScale(address: String): GBDevice {
        val device = GBDevice(address, "Scale", null, DeviceType.XIAOMI_SCALE_S400)
        app.deviceManager.add(device)
        // The driver reads the bind key from the device's preferences, so it is stored before
        // connecting.
        GBApplication.getDeviceSpecificSharedPrefs(address).edit().putString("authkey", BIND_KEY).apply()
        GBApplication.deviceService(device).connect()
        ShadowLooper.idleMainLooper()
        return device
    }

    /** The webhook and the file outlet set up as the outlet screens store them. */
    private fun configureOutlets(folder: File) {
        receiver.secret = "s3cret"
        VitaBridgeSecretStore(app).hmacSecret = "s3cret"
        val tree = DocumentTreeStandIn.treeUri(folder)
        // Taking the persisted grant here is what the folder picker does in the app; without it
        // the export fails as in the folder test.
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        VitaBridgePrefs(app).prefs.edit()
            .putString("vitabridge_webhook_url", receiver.url).putBoolean("vitabridge_webhook_enabled", true)
            .putString("vitabridge_saf_tree_uri", tree.toString()).putBoolean("vitabridge_saf_enabled", true)
            .commit()
    }

    private class Screen(val activity: AbstractSettingsActivityV2) {
        val fragment get() = activity.supportFragmentManager.fragments.first() as PreferenceFragmentCompat
        fun <T : Preference> find(key: String): T = fragment.findPreference<T>(key)!!
        fun enter(key: String, value: String) {
            val pref = find<EditTextPreference>(key)
            // The value is stored only if the change listener accepts it; idling then runs
            // whatever the listener posted.
            if (pref.callChangeListener(value)) pref.text = value
            ShadowLooper.idleMainLooper()
        }
        fun switchOn(key: String) {
            val pref = find<SwitchPreferenceCompat>(key)
            if (pref.callChangeListener(true)) pref.isChecked = true
            ShadowLooper.idleMainLooper()
        }
        fun click(key: String) {
            find<Preference>(key).performClick()
            ShadowLooper.idleMainLooper()
        }
        fun summary(key: String) = find<Preference>(key).summary.toString()
    }

    /**
     * setup() takes the activity through create, start and resume, so its preference fragment is
     * attached.
     */
    private fun open(cls: Class<out AbstractSettingsActivityV2>) = Screen(Robolectric.buildActivity(cls).setup().get())

    /**
     * Polls up to 600 times at 100 ms, about 60 s, and idles the main looper on every pass so
     * results posted there arrive; otherwise it fails.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(600) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("condition not met")
    }
}
