package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standins.HealthConnectStandIn
import standins.OkOkScaleStandIn
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class VitaBridgeHealthConnectActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    @Before
    fun workManager() {
        // This must run before the activity enqueues any work, so the sync worker goes to the test
        // instance and runs on the enqueuing thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Pre-order walk that collects every view of the given type, hidden ones included. Dialogs
     * have their own window, so their decor views are searched on their own.
     */
    private fun <T : View> find(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { find(group.getChildAt(it), type) } } ?: emptyList())

    /**
     * Unlike the detail tests' helper, this includes the text of hidden views.
     */
    private fun texts(view: View) = find(view, TextView::class.java).map { it.text.toString() }

    /**
     * Polls up to 100 times, about 5 s, and returns once at least one work item carries the tag
     * and every such item has finished. Work finished earlier in the same test counts too.
     */
    private fun waitForWork(tag: String): List<WorkInfo> {
        val workManager = WorkManager.getInstance(app)
        repeat(100) {
            ShadowLooper.idleMainLooper()
            val infos = workManager.getWorkInfosByTag(tag).get()
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) return infos
            Thread.sleep(50)
        }
        error("work $tag did not finish")
    }

    @Test
    fun switchingOnAsksForPermissionsAndStartsTheExport() {
        // The alias My band is the name the device dialog and the summary show.
        val device = GBDevice("AA:BB:CC:DD:EE:01", "Band", "My band", DeviceType.UNKNOWN)
        app.deviceManager.add(device)
        val controller = Robolectric.buildActivity(VitaBridgeHealthConnectActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView

        // Devices to export: the dialog lists the paired device; checking it and saving selects it.
        VitaBridgeHealthConnectActivityAction(activity)()
        ShadowLooper.idleMainLooper()
        // Before the selection is saved, the summary still reads No device selected.
        assertTrue(texts(root).toString(), texts(root).contains("No device selected"))
        // (the dialog's rows live in its own window)
        val dialogRoot = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        // Clicks the label's grandparent, which this test takes to be the row's clickable view.
        find(dialogRoot, TextView::class.java).first { it.text == "My band" }.let { (it.parent.parent as View).performClick() }
        // android.R.id.button1 is the dialog's positive button, which saves the checked devices.
        find(dialogRoot, android.widget.Button::class.java).first { it.id == android.R.id.button1 }.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(texts(root).toString(), texts(root).contains("1 selected: My band"))

        // The switch asks Health Connect for the permissions; the user allows them all.
        find(root, SwitchCompat::class.java).first().performClick()
        // The permission screen covers the activity until it is answered.
        controller.pause()
        HealthConnectStandIn.answerPermissionRequest(activity)
        controller.resume()
        ShadowLooper.idleMainLooper()

        assertTrue(GBApplication.getPrefs().getBoolean("health_connect_enabled", false))
        val granted = runBlocking { HealthConnectClient.getOrCreate(app).permissionController.getGrantedPermissions() }
        assertTrue(granted.containsAll(HealthConnectPermissionManager.getRequiredHealthConnectPermissions(app)))
        // single() also checks that exactly one sync work item was enqueued.
        assertEquals(WorkInfo.State.SUCCEEDED, waitForWork("HealthConnectSyncWorker").single().state)
        assertTrue(GBApplication.getPrefs().getString("health_connect_sync_status", "")!!.contains("Finished"))
        // The screen reads the granted permissions again off the main thread after it resumes.
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            if (texts(root).contains("Synced")) break
            Thread.sleep(50)
        }
        assertTrue(texts(root).toString(), texts(root).contains("Synced"))
    }

    @Test
    fun refusedPermissionsAreNotAskedForAgainAtOnce() {
        val activity = Robolectric.buildActivity(VitaBridgeHealthConnectActivity::class.java).setup().get()
        // Only a visible Grant label counts. The loop then climbs to the first ancestor that has a
        // click listener, since the label itself may not handle clicks.
        var grant: View = find(activity.window.decorView, TextView::class.java).first { it.isShown && it.text == "Grant" }
        while (!grant.hasOnClickListeners()) grant = grant.parent as View
        grant.performClick()
        // Keeps the shadow's record of the permission request just made.
        val asked = shadowOf(activity).lastRequestedPermission
        HealthConnectStandIn.answerPermissionRequest(activity, allow = false)
        ShadowLooper.idleMainLooper()

        // assertSame checks identity, so any later permission request would have replaced this
        // record and failed the test.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    /**
     * Picks a row in the latest dialog by its label, clicking the label's grandparent as the other
     * dialog taps do.
     */
    private fun tapDialogRow(text: String) {
        val dialogRoot = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        find(dialogRoot, TextView::class.java).first { it.text == text }.let { (it.parent.parent as View).performClick() }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pullingCountsWhatOtherAppsWroteOverTheChosenHistory() {
        // Granting every declared permission and enabling export up front means the pull below
        // runs without a permission request.
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app))
        GBApplication.getPrefs().preferences.edit().putBoolean("health_connect_enabled", true).apply()
        val now = java.time.Instant.now()
        // An 80 kg manual weight record dated daysAgo whole days before now, at UTC offset.
        fun weight(daysAgo: Long) = androidx.health.connect.client.records.WeightRecord(
            now.minusSeconds(daysAgo * 86400), java.time.ZoneOffset.UTC,
            androidx.health.connect.client.units.Mass.kilograms(80.0), androidx.health.connect.client.records.metadata.Metadata.manualEntry())
        // Inserted while acting as another package, so these count as records other apps wrote.
        HealthConnectStandIn.actingAs("com.example.scale") {
            runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(listOf(weight(1), weight(10))) }
        }
        val activity = Robolectric.buildActivity(VitaBridgeHealthConnectActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Opens the other-apps dialog, chooses Pull now, then polls up to 100 times at 20 ms for a
        // toast. It returns the latest toast text, or null if none appears.
        fun pull(): String? {
            find(root, TextView::class.java).first { it.text == "Data from other apps" }.let { (it.parent.parent as View).performClick() }
            ShadowLooper.idleMainLooper()
            tapDialogRow("Pull now")
            repeat(100) {
                ShadowLooper.idleMainLooper()
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.let { return it }
                Thread.sleep(20)
            }
            return null
        }
        // Only the weigh-in from a day ago falls inside the history used before any change.
        assertEquals("1 record from other apps", pull())
        // pull returns whatever toast came last, so without this reset the second pull could
        // return this old text.
        org.robolectric.shadows.ShadowToast.reset()

        // History length: 14 days reaches the older weigh-in too.
        find(root, TextView::class.java).first { it.text == "Data from other apps" }.let { (it.parent.parent as View).performClick() }
        ShadowLooper.idleMainLooper()
        tapDialogRow("History length")
        tapDialogRow("14 days")
        val dialogRoot = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        find(dialogRoot, android.widget.Button::class.java).first { it.id == android.R.id.button1 }.performClick()
        // The history length is stored as a string preference.
        assertEquals("14", GBApplication.getPrefs().getString("vitabridge_initial_lookback_days", null))
        // Fourteen days now reach the weigh-in from ten days ago, so both are counted.
        assertEquals("2 records from other apps", pull())
    }

    @Test
    fun aWeighInReachesHealthConnectWithItsBodyCompositionAndARebuildWritesItBack() {
        StandIns.start(app)
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app))
        val scale = GBDevice("A4:C1:38:00:00:22", "Gym OKOK", null, DeviceType.OKOK_SCALE)
        // Sets gender, height and a date of birth 31 years back, then enables export with only
        // this scale selected. commit writes synchronously, before the scale connects.
        GBApplication.getPrefs().preferences.edit().putString("activity_user_gender", "1").putString("activity_user_height_cm", "180")
            .putString("activity_user_date_of_birth", java.time.LocalDate.now().minusYears(31).toString())
            .putBoolean("health_connect_enabled", true).putStringSet("health_connect_devices_multiselect", setOf(scale.address)).commit()
        app.deviceManager.add(scale)
        GBApplication.deviceService(scale).connect()
        ShadowLooper.idleMainLooper()
        OkOkScaleStandIn(scale.address).weigh(80f, 500f)
        ShadowLooper.idleMainLooper()
        val root = Robolectric.buildActivity(VitaBridgeHealthConnectActivity::class.java).setup().get().window.decorView
        fun kinds() = HealthConnectStandIn.stored().map { it.javaClass.simpleName }.toSet()

        find(root, TextView::class.java).first { it.text == "Sync now" }.performClick()
        waitForWork("HealthConnectSyncWorker")
        assertTrue(kinds().toString(), kinds().containsAll(setOf("WeightRecord", "BodyFatRecord", "BasalMetabolicRateRecord")))
        // The status lists a count for each record type, starting with one weight and one body fat
        // record.
        assertTrue(GBApplication.getPrefs().getString("health_connect_sync_status", "")!!.contains("Finished (WeightRecord: 1, BodyFatRecord: 1"))

        // Rebuild of weight and body composition: deleted and written back.
        find(root, TextView::class.java).first { it.text == "Rebuild Health Connect data" }.let { (it.parent.parent as View).performClick() }
        ShadowLooper.idleMainLooper()
        tapDialogRow("Weight and body composition")
        // Clicks the positive button of whichever dialog is newest. It is called twice because the
        // rebuild shows a second dialog to confirm.
        fun button1() = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(android.R.id.button1).performClick()
        button1()
        ShadowLooper.idleMainLooper()
        button1()
        // The first sync's work also carries this tag, so last() picks the rebuild's run.
        assertEquals(WorkInfo.State.SUCCEEDED, waitForWork("HealthConnectSyncWorker").last().state)
        assertTrue(kinds().toString(), kinds().containsAll(setOf("WeightRecord", "BodyFatRecord", "BasalMetabolicRateRecord")))
        // Exactly one body fat record means the rebuild deleted the old one before writing it
        // back, so nothing is duplicated.
        assertEquals(1, HealthConnectStandIn.stored().count { it is android.health.connect.datatypes.BodyFatRecord })
    }
}
