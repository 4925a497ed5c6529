package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.android.EntryPointAccessors
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.AboutUserPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.AppTheme
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeEntryPoint
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ScalePowerMode
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeProfileAvatarHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScalePowerManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchIndex.Entry
import nodomain.freeyourgadget.vitabridge.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.StandIns
import java.io.File
import java.time.Duration

/** The Settings tab, its group pages and search, the profile and the permissions page. */
@RunWith(RobolectricTestRunner::class)
class VitaBridgeSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * The getter fetches the default preferences on every access.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun start() = StandIns.start(app)

    /**
     * Moves the main looper's clock forward one second and runs everything that falls due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first search for a shown TextView whose text matches exactly, returning the first
     * match or null.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.isShown && v.text.toString() == text) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    private fun click(root: View, text: String) {
        // The upward walk ends where a parent is not a View. If no view on the way has a click
        // listener, first throws.
        generateSequence(find(root, text)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    private fun settingsTab(intent: Intent? = null): Pair<ControlCenterv2, VitaBridgeSettingsTabFragment> {
        val main = Robolectric.buildActivity(ControlCenterv2::class.java, intent).setup().get()
        // Tab index 3 is the settings tab, whose key is checked below.
        main.navigateToVitaBridgeTab(3)
        idle()
        // single() fails unless exactly one settings tab fragment is attached.
        return main to main.supportFragmentManager.fragments.filterIsInstance<VitaBridgeSettingsTabFragment>().single()
    }

    private fun group(mode: String): VitaBridgeSettingsGroupActivity =
        Robolectric.buildActivity(VitaBridgeSettingsGroupActivity::class.java, VitaBridgeDialogs.createIntent(app, mode, null)).setup().get()
            .also { idle() }

    @Test
    fun settingsTabListsItsRowsAndAnIntentNamingARowRevealsIt() {
        val (first, tab) = settingsTab()
        assertTrue(texts(tab.requireView()).containsAll(listOf(
            "About you", "Notification forwarding", "Health Connect", "Data outlets", "Backup and data",
            "Reconnect when Bluetooth turns on", "Theme", "Language", "Units", "Block screenshots",
            "Push weather automatically", "Weather location", "About", "Advanced",
        )))
        click(tab.requireView(), "Keep running in background")
        assertEquals(VitaBridgeKeepAliveActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        click(tab.requireView(), "About")
        assertEquals(VitaBridgeAboutActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // Another screen starts the main screen with a row of the tab named
        val (main, shown) = settingsTab(Intent(app, ControlCenterv2::class.java).putExtra("vb_settings_search_entry", "THEME"))
        assertEquals("settings", ControlCenterv2.TABS[main.viewPager.currentItem].key)
        // The named row gets a ColorDrawable background, which the test takes as the mark of the
        // revealed row.
        assertTrue(shown.searchRows.getValue(Entry.THEME).background is ColorDrawable)
    }

    @Test
    fun searchListsTheBestMatchFirstAndThePickedRowOpensOnTheTab() {
        assertEquals(Entry.UNITS, VitaBridgeSettingsSearchIndex.search("units").first().entry)
        assertEquals(Entry.WEATHER_LOCATION, VitaBridgeSettingsSearchIndex.search("weather location").first().entry)

        val (main, tab) = settingsTab()
        click(tab.requireView(), "Search settings")
        // Robolectric records the started activity but does not launch it, so the search activity
        // is built from the recorded intent.
        val started = shadowOf(main).nextStartedActivityForResult
        val search = Robolectric.buildActivity(VitaBridgeSettingsSearchActivity::class.java, started.intent).setup().get()
        search.query.setText("units")
        idle()
        click(search.window.decorView, "Units")
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        // Hands the search result back to the main activity, as the system would.
        shadowOf(main).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        idle()
        assertTrue(tab.searchRows.getValue(Entry.UNITS).background is ColorDrawable)
    }

    /** AppCompat keeps each activity's delegate in a static set, also those of earlier tests; a night mode change recreates them all. */
    private fun forgetEarlierActivities() =
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

    @Test
    fun groupPagesStoreTheirSettingsWhereTheAppReadsThem() {
        // Clears the set before the theme change below, so the change does not recreate activities
        // left over from earlier tests.
        forgetEarlierActivities()
        val scale = GBDevice("A4:C1:38:00:00:09", "Gym OKOK", null, DeviceType.OKOK_SCALE).also { app.deviceManager.add(it) }
        val power = group("scale_power")
        click(power.window.decorView, "Wake by hand")
        assertEquals(ScalePowerMode.MANUAL, VitaBridgeScalePowerManager.loadPolicy(app, scale.address).mode)

        // Blocking screenshots takes effect on the page's window at once; the theme on every screen
        val theme = group("theme")
        click(theme.window.decorView, "Block screenshots")
        // A bitwise check that FLAG_SECURE is set on the page's window attributes.
        assertTrue(theme.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        click(theme.window.decorView, "Dark")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(AppTheme.DARK, EntryPointAccessors.fromApplication(app, ThemeEntryPoint::class.java).themeRepository().getTheme())
        // Clears again before resetting the night mode, so the reset does not recreate this test's
        // pages. Later tests then start from the follow-system mode.
        forgetEarlierActivities()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        // The time-of-day buttons of the forwarding hours
        val notifications = group("notifications")
        click(notifications.window.decorView, "Forwarding hours")
        // 08:00 is the start shown before any change.
        click(notifications.window.decorView, "From 08:00")
        val picker = ShadowDialog.getLatestDialog() as android.app.TimePickerDialog
        picker.updateTime(7, 30)
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The start time is stored as HH:mm, and choosing a time also switches the forwarding
        // hours on.
        assertEquals("07:30", prefs.getString("notification_times_start", null))
        assertTrue(prefs.getBoolean("notification_times_enabled", false))
        assertTrue(find(notifications.window.decorView, "From 07:30") != null)
    }

    @Test
    fun groupWeatherSectionAsksForTheLocationPermissionThenLocates() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val page = group("language_units")
        click(page.window.decorView, "Weather location")
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Locate once now")
        val asked = shadowOf(page).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions.first())
        // The label ends in an ellipsis character, not three dots.
        assertTrue(find(page.window.decorView, "Locating…") != null)

        // Allowed: the phone's fix is stored as the weather location and the row shows it
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A zero-filled array reports every permission as granted, since
        // PackageManager.PERMISSION_GRANTED is 0.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        idle()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.3769; longitude = 8.5417; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Nine seconds of looper time let the fix's callbacks, and any delayed steps they post,
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        // The coordinates are stored as strings with the same four decimals the fix carried.
        assertEquals("47.3769" to "8.5417", prefs.getString("location_latitude", null) to prefs.getString("location_longitude", null))
        assertTrue(find(page.window.decorView, "47.3769, 8.5417") != null)
    }

    @Test
    fun profileTakesTheScaleWeightAndItsEditsReachTheUser() {
        // The latest scale weigh-in, stored as JSON with the scale address, the current time and
        // 72.4 kg.
        prefs.edit().putString("vitabridge_scale_weighin_latest",
            JSONObject().put("addr", "C8:47:80:00:00:01").put("ts", System.currentTimeMillis()).put("kg", 72.4).toString()).apply()
        val profile = Robolectric.buildActivity(AboutUserPreferencesActivity::class.java).setup().get()
        idle()
        val fragment = profile.supportFragmentManager.fragments.filterIsInstance<AboutUserPreferencesActivity.AboutUserPreferencesFragment>().single()
        val weight = fragment.findPreference<EditTextPreference>("activity_user_weight_kg")!!
        // The field holds the whole kilograms, while the summary below keeps the scale's 72.4.
        assertEquals("72", weight.text)
        assertEquals("72.4 kg from your scale", weight.summary.toString())
        val height = fragment.findPreference<EditTextPreference>("activity_user_height_cm")!!
        // callChangeListener only asks the listener whether it accepts the value. Setting text
        // afterwards is what stores 181.
        assertTrue(height.callChangeListener("181"))
        height.text = "181"
        assertEquals(181, ActivityUser().heightCm)
        assertTrue(texts(settingsTab().second.requireView()).contains("181 cm · 72.4 kg · 8,000 steps a day"))

        // A photo picked as the avatar is kept as a 256 px square and shown on its entry
        val avatar = fragment.findPreference<Preference>("vitabridge_profile_avatar")!!
        avatar.performClick()
        val pick = shadowOf(profile).nextStartedActivityForResult
        val photo = File(app.cacheDir, "photo.png")
        // A 600 × 400 PNG in the cache directory stands for the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()
        val kept = BitmapFactory.decodeFile(VitaBridgeProfileAvatarHelper.avatarFile(app).path)
        // The 600 × 400 photo comes back as a 256 × 256 square.
        assertEquals(256 to 256, kept.width to kept.height)
        assertEquals("Your picture (vitabridge_profile_avatar.jpg)", avatar.summary.toString())
    }

    @Test
    fun permissionsPageShowsEachPermissionAndAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The theme is set before the view is created, so the permissions view inflates with the
        // app's styles.
        host.setTheme(R.style.AppTheme)
        val page = VitaBridgePermissionsView(host)
        host.setContentView(page)
        idle()
        val before = texts(page)
        assertTrue(before.containsAll(listOf("Nearby devices", "For the weather where you are")))
        // The first label ending in " allowed" belongs to a permission already granted at the
        // start.
        val granted = before.first { it.endsWith(" allowed") }
        val location = generateSequence(find(page, "For the weather where you are")) { it.parent as? View }
            .filterIsInstance<VitaBridgePermissionViews.PermissionRow>().first()
        location.requestButton.performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host).lastRequestedPermission.requestedPermissions.first())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The view is not told when permissions change; refresh reads them again.
        page.refresh()
        assertEquals(View.VISIBLE, location.grantedPill.visibility)
        // The text captured earlier no longer appears, so refresh rewrote it after the grant.
        assertTrue(texts(page).none { it == granted })
    }
}
