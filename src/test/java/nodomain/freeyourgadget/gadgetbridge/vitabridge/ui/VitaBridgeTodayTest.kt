/*
 * Exercises the Today tab of ControlCenterv2 under Robolectric: its weigh-in card and share text,
 * the card manager bottom sheet that saves and deletes layout plans in VitaBridgePrefs, the bridge
 * button's setup list, and the plan functions of VitaBridgeTodayLayoutEngine. The UI tests build
 * the activity and press buttons by their visible text through clickText. They read the shown
 * strings with texts and idle the main looper between steps, since sheets and dialogs open through
 * it. The weigh-in data loads on background threads, so that test polls with waitFor rather than
 * idling once. A saved plan is selected as "plan:" plus its id, while a preset selection such as
 * "walker" stands alone.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.SavedTodayPlan
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class VitaBridgeTodayTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /**
     * Advances the paused main looper by two seconds so that delayed posted work, such as a dialog
     * showing, runs before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Runs the main looper until [done] holds; loads finish on background threads. */
    private fun waitFor(done: () -> Boolean) {
        // At most 200 rounds of 100 ms looper time plus a 25 ms real sleep. On timeout it returns
        // silently, leaving the following asserts to fail.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(25)
        }
    }

    /**
     * Collects the text of TextViews depth first and skips any subtree whose root is not shown, so
     * hidden cards add nothing to the assertions.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Places the weigh-in at 07:30 local time the given number of days back, so each sample lands
     * inside its calendar day whenever the test runs.
     */
    private fun weighIn(device: GBDevice, daysAgo: Long, kg: Float) = GenericWeightSample().apply {
        timestamp = LocalDate.now().minusDays(daysAgo).atTime(7, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        weightKg = kg
    }

    @Test
    fun todayTabShowsTheStoredWeighInsAndSharesTheDay() {
        StandIns.start(app)
        val scale = GBDevice("C8:47:80:00:00:01", "Scale", null, DeviceType.YUNMAI_SCALE)
        app.deviceManager.add(scale)
        GBApplication.acquireDB().use { db ->
            GenericWeightSampleProvider(scale, db.daoSession).addSamples(listOf(weighIn(scale, 3, 73.0f), weighIn(scale, 0, 72.4f)))
        }

        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        // 73.0 kg three days ago and 72.4 kg today give the change of −0.6kg asserted below. That
        // string is written with a minus sign, not a hyphen.
        waitFor { "72.4 kg" in texts(activity.window.decorView) }
        val shown = texts(activity.window.decorView)
        // The Today tab must be the first entry of ControlCenterv2.TABS.
        assertEquals(app.getString(nodomain.freeyourgadget.vitabridge.R.string.vb_tab_today), ControlCenterv2.TABS.first().let { app.getString(it.title) })
        assertTrue(shown.toString(), "72.4 kg" in shown)
        assertTrue(shown.toString(), shown.any { it.contains("−0.6kg") })
        assertTrue(shown.toString(), shown.any { it.endsWith(" kcal") })

        activity.findViewById<View>(nodomain.freeyourgadget.vitabridge.R.id.today_share).performClick()
        // Sharing starts a chooser whose EXTRA_INTENT wraps the send intent, and that inner intent
        // carries the shared text.
        val chooser = shadowOf(app).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.contains("Weight: 72.4 kg"))
    }

    @Test
    fun managerSheetSavesTheEditedCardsAsAPlanThatTheTabShows() {
        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        idle()
        activity.findViewById<View>(nodomain.freeyourgadget.vitabridge.R.id.today_manage).performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val list = findList(sheet.window!!.decorView)!!
        // The sheet's RecyclerView is measured and laid out by hand at 1000 by 4000 px so its rows
        // get bound and findViewHolderForAdapterPosition(0) returns a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        // Hides the first card of the layout, then saves under the offered name.
        val firstRow = list.findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup
        (firstRow.getChildAt(1) as androidx.appcompat.widget.SwitchCompat).isChecked = false
        texts(sheet.window!!.decorView).let { assertTrue(it.toString(), "Done" in it) }
        clickText(sheet.window!!.decorView, "Done")
        idle()
        // Done opens a follow-up dialog. Its save button keeps the offered name, and since no
        // plans exist yet the new plan takes slot plan_1.
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(nodomain.freeyourgadget.vitabridge.R.string.vb_r2_tdy_save))
        idle()

        val (selection, plans) = VitaBridgePrefs(app).readTodayLayout()
        assertEquals("plan:plan_1", selection)
        // The sheet started from the walker preset. With its first card switched off, the saved
        // plan keeps every other walker card enabled, and its order is walker's order completed by
        // normalizeOrder.
        val walker = VitaBridgeTodayLayoutEngine.TodayPreset.WALKER.enabled
        assertEquals(walker.drop(1).toSet(), plans.single().enabled)
        assertEquals(VitaBridgeTodayLayoutEngine.normalizeOrder(walker), plans.single().order)
    }

    @Test
    fun deletingTheSelectedPlanShowsTheNextSelectionSoDoneHasNothingToSave() {
        // Stores one selected plan named Mine that holds only the heart-rate card, so the sheet
        // shows a chip with that name.
        val plan = SavedTodayPlan("plan_1", "Mine", VitaBridgeTodayLayoutEngine.normalizeOrder(listOf(TodayCardId.HR)), setOf(TodayCardId.HR))
        VitaBridgePrefs(app).saveTodayLayout("plan:plan_1", listOf(plan), clearOrderGate = false)
        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        idle()
        activity.findViewById<View>(nodomain.freeyourgadget.vitabridge.R.id.today_manage).performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        fun find(v: View): View? = if (v is TextView && v.text.toString() == "Mine") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var chip = find(sheet.window!!.decorView)!!
        // The matched TextView may not carry the long-click listener itself, so the loop climbs
        // through parents until one is long-clickable.
        while (!chip.isLongClickable) chip = chip.parent as View
        chip.performLongClick()
        idle()
        val delete = app.getString(nodomain.freeyourgadget.vitabridge.R.string.vb_r2_tdy_delete)
        // Delete is clicked in two successive dialogs: first in the chip's menu, then as the
        // confirmation.
        assertTrue(clickText(ShadowDialog.getLatestDialog().window!!.decorView, delete))
        idle()
        assertTrue(clickText(ShadowDialog.getLatestDialog().window!!.decorView, delete))
        idle()

        // Deleting the selected plan already stored the next selection. Done therefore has nothing
        // to save, and it only closes the sheet, leaving "walker" with no plans.
        clickText(sheet.window!!.decorView, "Done")
        idle()
        assertEquals("walker" to emptyList<SavedTodayPlan>(), VitaBridgePrefs(app).readTodayLayout())
        assertTrue(!sheet.isShowing)
    }

    @Test
    fun bridgeButtonOffersTheSetupStepsWhenNothingIsSetUp() {
        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        idle()
        activity.findViewById<View>(nodomain.freeyourgadget.vitabridge.R.id.today_bridge).performClick()
        idle()
        val list = ShadowDialog.getLatestDialog().window!!.decorView
        // With nothing set up, the bridge dialog lists a setup-device entry, and pressing it
        // starts DiscoveryActivityV2.
        assertTrue(clickText(list, app.getString(nodomain.freeyourgadget.vitabridge.R.string.vb_r2_tdy_setup_device)))
        idle()
        assertEquals(
            nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryActivityV2::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className,
        )
    }

    /**
     * Returns the first RecyclerView found depth first, or null if the tree has none.
     */
    private fun findList(view: View): androidx.recyclerview.widget.RecyclerView? = when (view) {
        is androidx.recyclerview.widget.RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Clicks the first TextView, depth first, whose text matches exactly, or else its nearest
     * ancestor that has a click listener. Returns false when no such text exists, which lets
     * callers assert that the entry was there.
     */
    private fun clickText(view: View, text: String): Boolean {
        if (view is TextView && view.text.toString() == text) {
            var target: View = view
            while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
            return target.performClick()
        }
        return view is ViewGroup && (0 until view.childCount).any { clickText(view.getChildAt(it), text) }
    }

    @Test
    fun plansAreSavedInTheLowestFreeSlotAndDeletingTheSelectedOneMovesTheSelection() {
        val order = listOf(TodayCardId.HR)
        val enabled = setOf(TodayCardId.HR)
        fun plan(id: String) = SavedTodayPlan(id, id, VitaBridgeTodayLayoutEngine.normalizeOrder(order), enabled)
        // Slots plan_1 and plan_3 are taken, so the new plan gets plan_2, the lowest free slot.
        // Its one-card order is completed to all TodayCardId entries.
        val (selection, plans) = VitaBridgeTodayLayoutEngine.saveAsNewPlan("new", listOf(plan("plan_1"), plan("plan_3")), order, enabled)!!
        assertEquals("plan:plan_2", selection)
        assertEquals(TodayCardId.entries.size, plans.last().order.size)
        // With plan_1 through plan_5 all taken there is no free slot, and saveAsNewPlan returns
        // null.
        assertEquals(null, VitaBridgeTodayLayoutEngine.saveAsNewPlan("x", (1..5).map { plan("plan_$it") }, order, enabled))

        // Deleting the selected plan moves the selection to a remaining plan, and deleting the
        // last plan falls back to "walker". Deleting a plan that is not selected leaves the
        // selection, here "gym", unchanged.
        assertEquals("plan:plan_3" to listOf(plan("plan_3")), VitaBridgeTodayLayoutEngine.deletePlan("plan_1", "plan:plan_1", listOf(plan("plan_1"), plan("plan_3"))))
        assertEquals("walker" to emptyList<SavedTodayPlan>(), VitaBridgeTodayLayoutEngine.deletePlan("plan_1", "plan:plan_1", listOf(plan("plan_1"))))
        assertEquals("gym" to listOf(plan("plan_3")), VitaBridgeTodayLayoutEngine.deletePlan("plan_1", "gym", listOf(plan("plan_1"), plan("plan_3"))))
        // A stored card order that lost a card is completed in enum order.
        val layout = VitaBridgeTodayLayoutEngine.resolveCardLayout("plan:plan_1", listOf(SavedTodayPlan("plan_1", "p", listOf(TodayCardId.WEIGHT), setOf(TodayCardId.WEIGHT))))
        // For example, a stored order of only WEIGHT resolves to WEIGHT first, followed by every
        // other card in declaration order.
        assertEquals(listOf(TodayCardId.WEIGHT) + (TodayCardId.entries - TodayCardId.WEIGHT), layout.order)
    }
}
