/*
 * Drives the dashboard widget feature under Robolectric: the seeded default grid layout and a
 * steps tile bound to stored samples, the stacked grid's tile placement, the home-screen widget
 * picker and instance settings, launcher widget refresh, and the debug pages that list stored
 * layouts. Before each test, setUp registers a watch and writes two step samples for today, with
 * WorkManager set to run work synchronously. Most tests start real activities, then call idle() so
 * work posted to the main looper runs, and search view trees with texts() and find() for what the
 * user would see.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.StackedGridLayoutManager
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.WidgetGridRecyclerView
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.WidgetInstanceSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.WidgetPickerActivity
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardLayoutDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DebugActivityV2
import nodomain.freeyourgadget.gadgetbridge.devices.Stratos4ProStepsSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.Stratos4ProStepsSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.util.Prefs
import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.LauncherWidgetProvider
import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.LauncherWidgetStore
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DashboardWidgetsTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    private val zone = ZoneId.systemDefault()

    @Before
    fun setUp() {
        // This comes first in setUp, so work the app enqueues during a test goes to the test
        // WorkManager and runs on the calling thread through SynchronousExecutor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // A watch that counted 4200 and 1800 steps today
        val watch = GBDevice("E4:9A:30:00:00:05", "Stratos 4 Pro", null, DeviceType.ZEBLAZE_STRATOS_4_PRO)
        // The watch is added before its samples are written, so the dashboard and launcher tests
        // have a device with data for today.
        app.deviceManager.add(watch)
        // Epoch seconds at local midnight today. The samples sit at +60 s and +120 s, multiplied
        // by 1000 for the millisecond timestamp, so both fall inside the day queried in the first
        // test. Their totals are 6000 steps and 430000 cm.
        val start = LocalDate.now().atStartOfDay(zone).toEpochSecond()
        // use closes the acquired database handle even if adding a sample throws.
        GBApplication.acquireDB().use { db ->
            val provider = Stratos4ProStepsSampleProvider(watch, db.daoSession)
            provider.addSample(Stratos4ProStepsSample().apply { timestamp = (start + 60) * 1000; steps = 4200; distanceCm = 300000 })
            provider.addSample(Stratos4ProStepsSample().apply { timestamp = (start + 120) * 1000; steps = 1800; distanceCm = 130000 })
        }
    }

    /**
     * Advances the main looper's clock by 200 ms and runs every task due in that time, such as a
     * filtered list update or a dialog posted after a click.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Collects visible TextView texts in depth-first order. A view that is not VISIBLE drops its
     * whole subtree, so a GONE row with text inside adds nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order search that can return the root itself. match runs only on views that pass
     * isInstance, so the cast cannot fail. The first hit in document order wins.
     */
    private fun <T : View> find(view: View, type: Class<T>, match: (T) -> Boolean): T? {
        if (type.isInstance(view) && match(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, match)?.let { return it }
        return null
    }

    @Test
    fun dashboardIsSeededWithTheDefaultsAndItsStepsTileShowsTodaysSteps() {
        // The first load lays out the default widgets that the devices support, 6 columns wide
        val placements = WidgetLayoutStore.storedLayouts()[6]!!
        // Key 6 is the six-column layout. Each placement pairs a widget instance with its chosen
        // variant.
        val steps = placements.first { it.instance.typeId == "steps" }
        assertTrue(placements.none { it.instance.typeId == "weight" })

        val widget = WidgetRegistry.byId("steps")!!
        val variant = widget.variant(steps.variantId)
        // The config reads the instance's own shared preferences, keyed by its instanceId, as the
        // dashboard would.
        val config = WidgetConfig(steps.instance, Prefs(GBApplication.getWidgetSharedPrefs(steps.instance.instanceId)!!), true, emptySet(), variant)
        // LocalTime.MAX gives 23:59:59 once truncated to epoch seconds. end - 86399 is then
        // 00:00:00 of the same day, an 86400-second range that covers both samples.
        val end = LocalDate.now().atTime(LocalTime.MAX).atZone(zone).toEpochSecond().toInt()
        // runBlocking makes the test wait until the data has loaded before the tile is bound.
        val data = runBlocking { widget.loadData(WidgetQuery(DashboardQuery(end - 86399, end), config.resolveDevices(widget)), config) }
        // The tile is inflated with AppTheme, so attributes its layout takes from the theme
        // resolve.
        val themed = ContextThemeWrapper(app, R.style.AppTheme)
        val tile = widget.createView(LayoutInflater.from(themed), FrameLayout(themed), variant)
        widget.bind(tile, variant, config, data)
        // 4200 + 1800 = 6000, shown with grouping as "6,000", followed by the 8,000 goal. The
        // message argument prints every visible text if the assertion fails.
        assertTrue(texts(tile).toString(), texts(tile).any { it.startsWith("6,000 / 8,000") })
    }

    @Test
    fun dashboardGridStacksTheTilesByColumnAndTakesTheirHeight() {
        // At 600 px across 6 columns, each column is 100 px wide. The arguments read as column,
        // row, span and height in px, which matches the expected boxes below.
        val rects = listOf(GridRect(0, 0, 3, 100), GridRect(3, 0, 3, 150), GridRect(2, 0, 6, 80))
        val grid = WidgetGridRecyclerView(app, null)
        // cellOf maps each adapter position to its rect, so the layout manager places items
        // without any binding.
        grid.layoutManager = StackedGridLayoutManager().apply { cellOf = { rects[it] } }
        grid.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Plain Views are enough here, because only the positions and sizes the layout manager
            // assigns are checked.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
            override fun getItemCount() = rects.size
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        }
        // The height is UNSPECIFIED, so the measured height comes from the stacked tiles. Traced:
        // the first two tiles span columns 0–2 and 3–5. The third, at column 2 with span 6, would
        // end at column 8, so it is moved to column 0 under the 150 px tile. That gives 150 + 80 =
        // 230.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        grid.layout(0, 0, 600, grid.measuredHeight)
        val boxes = (0 until grid.childCount).map { grid.getChildAt(it).let { c -> listOf(c.left, c.top, c.width, c.height) } }
        // The full-width tile moves left into the grid and goes below the taller of the two
        assertEquals(listOf(listOf(0, 0, 300, 100), listOf(300, 0, 300, 150), listOf(0, 150, 600, 80)), boxes)
        assertEquals(230, grid.measuredHeight)
    }

    @Test
    fun pickerSetsUpAHomeScreenWidgetWithTheChosenWidgetAndVariant() {
        // The intent matches what a launcher sends to configure a new widget, here with id 41.
        val intent = Intent(app, WidgetPickerActivity::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 41)
        val picker = Robolectric.buildActivity(WidgetPickerActivity::class.java, intent).setup().get()
        // Typing the steps name filters the picker list. idle() lets the filtered list post before
        // it is searched.
        picker.findViewById<TextView>(R.id.vb_picker_search).text = app.getString(R.string.steps)
        idle()
        val list = picker.findViewById<RecyclerView>(R.id.widget_picker_list)
        val row = find(list, TextView::class.java) { it.id == R.id.widget_picker_name && it.text == app.getString(R.string.steps) }!!
        (row.parent as View).performClick()
        idle()
        val number = find(list, View::class.java) { it.contentDescription == app.getString(R.string.widget_variant_number) }!!
        number.performClick()

        // The shadow exposes the result the picker set with setResult before finishing.
        val result = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("steps", result.resultIntent.getStringExtra("widget_type_id"))
        assertEquals("number", result.resultIntent.getStringExtra("widget_variant_id"))
        assertEquals(41, result.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The picker also stores the chosen type and variant under the widget id, which the
        // launcher provider reads later.
        val binding = LauncherWidgetStore.get(41)!!
        assertEquals("steps" to "number", binding.instance.typeId to binding.variantId)
    }

    @Test
    fun instanceSettingsChangeTheVariantOfAGridWidget() {
        val steps = WidgetLayoutStore.storedLayouts()[6]!!.first { it.instance.typeId == "steps" }
        val intent = Intent(app, WidgetInstanceSettingsActivity::class.java)
            .putExtra("widget_instance_id", steps.instance.instanceId).putExtra("widget_type_id", "steps").putExtra("widget_columns", 6)
        val activity = Robolectric.buildActivity(WidgetInstanceSettingsActivity::class.java, intent).setup().get()
        val page = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        val variant = page.findPreference<Preference>("widget_variant")!!
        // The seeded steps instance starts on the NUMBER variant. Its name is a string resource,
        // read through getString.
        assertEquals(app.getString(WidgetVariant.NUMBER.name), variant.summary)
        variant.performClick()
        idle()
        val wide = app.getString(WidgetVariant.WIDE.name)
        // The variant choices open in a dialog, so the search starts at the latest dialog's decor
        // view instead of the activity.
        find(ShadowDialog.getLatestDialog().window!!.decorView, View::class.java) { it.contentDescription == wide }!!.performClick()
        idle()
        // Both the stored layout and the preference summary must change, proving the choice is
        // saved and the page is refreshed.
        assertEquals("wide", WidgetLayoutStore.storedLayouts()[6]!!.first { it.instance == steps.instance }.variantId)
        assertEquals(wide, page.findPreference<Preference>("widget_variant")!!.summary)
    }

    @Test
    fun homeScreenWidgetIsRefreshedWithItsTileOnceConfigured() {
        val manager = AppWidgetManager.getInstance(app)
        // Robolectric creates a widget id bound to LauncherWidgetProvider with the launcher_widget
        // layout, without a real launcher.
        val id = shadowOf(manager).createWidget(LauncherWidgetProvider::class.java, R.layout.launcher_widget)
        // The binding is stored before onUpdate so the provider has a type and variant to draw.
        LauncherWidgetStore.put(id, "steps", "number")
        shadowOf(manager).getAppWidgetProviderFor(id).onUpdate(app, manager, intArrayOf(id))
        // Each pass runs the main looper for 200 ms and then sleeps 20 ms of real time, giving
        // work off the main thread a chance to post the rendered tile.
        repeat(100) {
            idle()
            if (shadowOf(manager).getViewFor(id).findViewById<View>(R.id.launcher_widget_image).visibility == View.VISIBLE) return@repeat
            Thread.sleep(20)
        }
        val view = shadowOf(manager).getViewFor(id)
        // Success means the rendered image is shown and the text fallback is hidden.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.launcher_widget_image).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.launcher_widget_text).visibility)
    }

    @Test
    fun debugPagesListTheStoredLayoutsAndTheirWidgets() {
        val debug = Robolectric.buildActivity(DebugActivityV2::class.java).setup().get()
        fun page() = debug.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        // The first preference of the first category on the debug screen is expected to open the
        // dashboard debug page.
        val screens = page().preferenceScreen.getPreference(0) as PreferenceCategory
        screens.getPreference(0).performClick()
        idle()
        assertTrue(page() is DashboardDebugFragment)
        val layouts = page().findPreference<PreferenceCategory>("pref_debug_dashboard_header_layouts")!!
        // The layouts category is expected to list the six-column layout under this exact title.
        val base = (0 until layouts.preferenceCount).map { layouts.getPreference(it) }.first { it.title == "6 columns (base)" }
        base.performClick()
        idle()
        assertTrue(page() is DashboardLayoutDebugFragment)
        // Flattens the titles of every preference in every category on the layout page, where each
        // widget in the layout is expected to appear.
        val widgets = page().preferenceScreen.let { screen -> (0 until screen.preferenceCount).map { screen.getPreference(it) } }
            .filterIsInstance<PreferenceCategory>().flatMap { c -> (0 until c.preferenceCount).map { c.getPreference(it).title.toString() } }
        assertTrue(widgets.toString(), app.getString(R.string.steps) in widgets)
    }
}
