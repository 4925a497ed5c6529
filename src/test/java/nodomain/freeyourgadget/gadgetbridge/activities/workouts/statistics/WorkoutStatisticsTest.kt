/*
 * Checks the workout statistics screen that counts workouts per sport. start seeds two running
 * workouts on the watch and one cycling workout on the band, one day apart and 30 minutes long
 * each. The first test opens the screen from the Workouts tab's week card and reads the sport rows
 * from the RecyclerView. It then taps the cycling row and feeds the intent that tap started back
 * into the running main screen, to see the tab select that category. The second test opens the
 * screen for the band alone and reads the counts from its view model. waitFor idles the main
 * looper and sleeps between checks, because the counts arrive later.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutsFragment
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import java.time.Duration
import java.util.Date

/** Workouts per sport, opened from the Workouts tab's week card. */
@RunWith(RobolectricTestRunner::class)
class WorkoutStatisticsTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    private val watch = GBDevice("AA:BB:CC:00:00:01", "Stratos", null, DeviceType.UNKNOWN)
    private val band = GBDevice("AA:BB:CC:00:00:02", "Band", null, DeviceType.UNKNOWN)

    @Before
    fun start() {
        StandIns.start(app)
        app.deviceManager.add(watch)
        app.deviceManager.add(band)
        summary(watch, ActivityKind.RUNNING, 1)
        summary(watch, ActivityKind.RUNNING, 2)
        summary(band, ActivityKind.CYCLING, 3)
    }

    private fun summary(device: GBDevice, kind: ActivityKind, day: Int) = GBApplication.acquireDB().use { db ->
        db.daoSession.baseActivitySummaryDao.insert(BaseActivitySummary().apply {
            // Adding day * 86_400_000 ms puts each workout a whole day after the same base, so
            // days 1, 2 and 3 are consecutive. Each workout ends 1_800_000 ms (30 minutes) after
            // it starts.
            startTime = Date(1_714_000_000_000L + day * 86_400_000L)
            endTime = Date(startTime.time + 1_800_000L)
            activityKind = kind.code
            setDevice(DBHelper.getDevice(device, db.daoSession))
            userId = DBHelper.getUser(db.daoSession).id
        })
    }

    /**
     * Allows up to 100 rounds of 200 ms of main-looper time plus 50 ms of real sleep before it
     * throws.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** The latest intent that started [screen], passing over the others started before it. */
    private fun started(screen: Class<*>): Intent =
        generateSequence { shadowOf(app).nextStartedActivity }.last { it.component?.className == screen.name }

    /**
     * Joins the texts of every child after the first in each row with " · ". For example, children
     * "Running" and "2 workouts" give "Running · 2 workouts". Child 0 is skipped, and any later
     * child that is not a TextView makes the cast throw.
     */
    private fun rows(list: ViewGroup): List<String> = (0 until list.childCount).map { i ->
        val row = list.getChildAt(i) as ViewGroup
        (1 until row.childCount).joinToString(" · ") { (row.getChildAt(it) as TextView).text }
    }

    @Test
    fun weekCardOpensSportCountsAndASportOpensTheTabOnItsCategory() {
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup()
        main.get().navigateToVitaBridgeTab(1)
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping the count cell on the week card starts WorkoutStatisticsActivity, whose intent
        // started() then finds.
        main.get().findViewById<View>(R.id.vb_wk_stat_count_cell).performClick()

        val statistics = Robolectric.buildActivity(WorkoutStatisticsActivity::class.java, started(WorkoutStatisticsActivity::class.java)).setup().get()
        val list = statistics.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.sport_list)
        // A RecyclerView adds its row views only once it is measured and laid out, so each check
        // forces a 1000 × 2000 layout before counting the rows.
        waitFor { list.measure(0, 0); list.layout(0, 0, 1000, 2000); list.childCount == 2 }
        // Running comes first with 2 and cycling second with 1, and the label is singular for one
        // workout.
        assertEquals(listOf("Running · 2 workouts", "Cycling · 1 workout"), rows(list))

        // Position 1 is the cycling row, as the row order asserted above shows.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The main screen is paused, handed the ControlCenterv2 intent the tap started, and
        // resumed, so the intent is delivered as a new intent to the screen that is already open.
        main.pause().newIntent(started(ControlCenterv2::class.java)).resume()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.get().supportFragmentManager.fragments.filterIsInstance<VitaBridgeWorkoutsFragment>().single()
        assertEquals(WorkoutCategory.CYCLING, fragment.selectedCategory)
    }

    @Test
    fun aDeviceCountsOnlyItsOwnWorkouts() {
        val statistics = Robolectric.buildActivity(WorkoutStatisticsActivity::class.java,
            Intent(app, WorkoutStatisticsActivity::class.java).putExtra("device", band)).setup().get()
        // Asking with the activity as owner returns the model the activity already uses.
        val model = ViewModelProvider(statistics)[WorkoutStatisticsViewModel::class.java]
        waitFor { model.state.value.data != null }
        // Only the band's one cycling workout is counted. The watch's two runs are left out.
        assertEquals(listOf(SportCount(ActivityKind.CYCLING.code, "Cycling", 1)), model.state.value.data!!.sportCounts)
    }
}
