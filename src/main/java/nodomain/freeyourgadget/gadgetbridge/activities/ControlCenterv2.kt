package nodomain.freeyourgadget.gadgetbridge.activities

import android.content.Intent
import nodomain.freeyourgadget.gadgetbridge.activities.welcome.WelcomeActivity
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeScrollableTab
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsTabFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutsFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDevicesFragment
import nodomain.freeyourgadget.vitabridge.R

/**
 * The main screen: the VitaBridge tabs in a view pager under a bottom navigation bar. The
 * `main_screens` preference picks which tabs show; pull-to-refresh wraps the pages.
 */
class ControlCenterv2 : AbstractGBActivity() {

    /** One tab of the main screen; [key] is what the `main_screens` preference stores. */
    class Tab(val key: String, @StringRes val title: Int, @DrawableRes val icon: Int, val create: () -> Fragment)

    /**
     * The divider lines under the page headers. A header shade that a page registers is coloured
     * with [dividerColor] on the next [postUpdate]; a colour of zero registers none.
     */
    inner class BarShades(val dividerColor: Int) {
        val dividers = LinkedHashMap<View, Any?>()

        fun postUpdate() {
            navigationView.post {
                for (divider in dividers.keys) {
                    divider.setBackgroundColor(dividerColor)
                }
            }
        }
    }

    lateinit var viewPager: ViewPager2
    lateinit var navigationView: BottomNavigationView
    lateinit var swipeLayout: SwipeRefreshLayout
    lateinit var barShades: BarShades
    private lateinit var topShade: View

    /** Set when a preference changed that only a fresh layout shows; onResume recreates. */
    var isLayoutInvalid = false

    private var shownTabs: List<Tab> = emptyList()
    private val preferenceListener = ControlCenterv2PreferenceListener(this, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_controlcenterv2)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        viewPager = findViewById(R.id.vitabridge_pager)
        navigationView = findViewById(R.id.bottom_navigation)
        swipeLayout = findViewById(R.id.activity_swipe_layout)
        topShade = findViewById(R.id.top_shade)
        barShades = BarShades(MaterialColors.getColor(navigationView, com.google.android.material.R.attr.colorOutlineVariant, 0))

        val prefs = GBApplication.getPrefs()
        // The first run opens the welcome flow over the main screen
        if (savedInstanceState == null && prefs.getBoolean("first_run", true)) {
            startActivity(Intent(this, WelcomeActivity::class.java))
        }
        swipeLayout.isEnabled = prefs.refreshOnSwipe()
        // A pull fetches from the connected devices, then Health Connect syncs
        swipeLayout.setOnRefreshListener {
            lifecycleScope.launch {
                VitaBridgeUiHelpers.refreshSourcesBestEffort(applicationContext, null)
                swipeLayout.isRefreshing = false
            }
        }
        viewPager.getChildAt(0).setOnTouchListener(ControlCenterv2TouchListener(this, prefs, 0))

        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.controlcenter_root),
            ControlCenterv2InsetsListener(
                this, toolbar, toolbar.paddingLeft, toolbar.paddingRight, toolbar.paddingBottom,
                navigationView.paddingLeft, navigationView.paddingTop, navigationView.paddingRight,
                topShade, topShade.paddingLeft, topShade.paddingRight, topShade.paddingBottom,
            )
        )
        supportFragmentManager.registerFragmentLifecycleCallbacks(ControlCenterv2FragmentCallbacks(this), true)

        navigationView.setOnItemSelectedListener { item ->
            viewPager.setCurrentItem(item.itemId, false)
            true
        }
        navigationView.setOnItemReselectedListener {
            (currentPage() as? VitaBridgeScrollableTab)?.onVitaBridgeTabReselected()
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                navigationView.menu.findItem(position)?.isChecked = true
                bindTopShade()
            }
        })
        rebuildBottomNav()
        updateBottomNavigationVisibility()
        VitaBridgeSettingsSearchActivity.handleControlCenterIntent(this, intent)
        if (intent.hasExtra(EXTRA_TAB)) navigateToVitaBridgeTab(intent.getIntExtra(EXTRA_TAB, 0))
        Looper.myQueue().addIdleHandler(ControlCenterv2IdleHandler(this))
        prefs.preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        GBApplication.getPrefs().preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        VitaBridgeSettingsSearchActivity.handleControlCenterIntent(this, intent)
        if (intent.hasExtra(EXTRA_TAB)) navigateToVitaBridgeTab(intent.getIntExtra(EXTRA_TAB, 0))
    }

    override fun onResume() {
        super.onResume()
        if (isLayoutInvalid) {
            isLayoutInvalid = false
            recreate()
        }
    }

    /**
     * Builds the bottom navigation and the pages from the `main_screens` preference. Returns
     * whether the tabs changed.
     */
    fun rebuildBottomNav(): Boolean {
        val chosen = GBApplication.getPrefs().getStringSet("main_screens", null)
        var tabs = TABS.filter { chosen == null || it.key in chosen }
        if (tabs.isEmpty()) tabs = TABS
        if (viewPager.adapter != null && tabs.map { it.key } == shownTabs.map { it.key }) return false
        val currentKey = shownTabs.getOrNull(viewPager.currentItem)?.key
        shownTabs = tabs
        navigationView.menu.clear()
        tabs.forEachIndexed { index, tab ->
            navigationView.menu.add(Menu.NONE, index, index, tab.title).setIcon(tab.icon)
        }
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabs.size
            override fun createFragment(position: Int) = tabs[position].create()
            override fun getItemId(position: Int) = TAB_KEYS.indexOf(tabs[position].key).toLong()
            override fun containsItem(itemId: Long) = tabs.any { TAB_KEYS.indexOf(it.key).toLong() == itemId }
        }
        val index = tabs.indexOfFirst { it.key == currentKey }
        if (index > 0) viewPager.setCurrentItem(index, false)
        return true
    }

    /** The bottom bar shows when there is more than one tab, unless the user hid it. */
    fun updateBottomNavigationVisibility() {
        val show = shownTabs.size > 1 && GBApplication.getPrefs().getBoolean("display_bottom_navigation_bar", true)
        navigationView.visibility = if (show) View.VISIBLE else View.GONE
        ViewCompat.requestApplyInsets(navigationView)
    }

    /** Selects a tab by its place in [TAB_KEYS] (0 Today, 1 Workouts, 2 Devices, 3 Settings). */
    fun navigateToVitaBridgeTab(tab: Int) {
        val index = shownTabs.indexOfFirst { it.key == TAB_KEYS.getOrNull(tab) }
        if (index >= 0) viewPager.setCurrentItem(index, false)
    }

    /**
     * The shade behind the status bar takes the colour of the bars, except over a page that draws
     * its own header there.
     */
    fun bindTopShade() {
        val page = currentPage()
        topShade.visibility = if (page is HeaderShadePage && page.headerShade != null) View.INVISIBLE else View.VISIBLE
    }

    private fun currentPage(): Fragment? =
        supportFragmentManager.findFragmentByTag("f" + viewPager.adapter?.getItemId(viewPager.currentItem))

    companion object {
        /** Extra of an intent that opens a tab: its place in [TAB_KEYS]. */
        const val EXTRA_TAB = "vitabridge_tab"

        /** Every tab's key, in the order the bottom navigation shows them. */
        @JvmField
        val TAB_KEYS = listOf("today", "workouts", "devices", "settings")

        /** The tabs whose screens are in the build, in [TAB_KEYS] order. */
        val TABS = listOf(
            Tab("today", R.string.vb_tab_today, R.drawable.ic_vb_tab_today) { VitaBridgeTodayFragment() },
            Tab("workouts", R.string.vb_tab_workouts, R.drawable.ic_vb_tab_workouts) { VitaBridgeWorkoutsFragment() },
            Tab("devices", R.string.vb_tab_devices, R.drawable.ic_vb_tab_devices) { VitaBridgeDevicesFragment() },
            Tab("settings", R.string.vb_tab_settings, R.drawable.ic_vb_tab_settings) { VitaBridgeSettingsTabFragment() },
        )
    }
}
