/*
 * Opens a Mijia LYWSD thermometer's settings the way a user does, from the device card's sheet.
 * The comfort preferences are checked against a MijiaThermometerStandIn object that records the
 * values and writes it receives. One test raises the lower temperature bound above the upper one
 * and expects both to move together in a single write. The other checks how the preferences are
 * grouped into sections, and that a humidity change reaches both the device and its per-device
 * shared preferences.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.mijia_lywsd

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceCategory
import androidx.preference.SeekBarPreference
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettingsFragment
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.MijiaThermometerStandIn
import standins.StandIns
import java.time.Duration

/** The comfort settings of a Mijia thermometer, opened from the device sheet, against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class MijiaLywsdSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /**
     * Runs the main looper for one second of simulated time, so tasks posted or delayed within
     * that second get to run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly;
     * returns null when none matches.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    /** Opens the thermometer's settings from the Devices tab: its card, the sheet, Settings. */
    private fun openSettings(thermometer: MijiaThermometerStandIn): DeviceSettingsActivity {
        StandIns.start(app)
        val device = GBDevice(thermometer.address, thermometer.name, null, DeviceType.MIJIA_LYWSD)
        app.deviceManager.add(device)
        // Connects through the device service before the main screen is built, so the settings
        // open on a connected device.
        GBApplication.deviceService(device).connect()
        idle()
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        main.navigateToVitaBridgeTab(2)
        idle()
        // Walks up from the name's text view to the first clickable ancestor, the card that opens
        // the sheet.
        generateSequence(find(main.window.decorView, thermometer.name)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
        find(ShadowDialog.getLatestDialog().window!!.decorView, "Settings")!!.performClick()
        idle()
        // The sheet's Settings entry only records an intent, so the settings activity is built
        // from that intent here.
        return Robolectric.buildActivity(DeviceSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun upperComfortBoundFollowsARaisedLowerBoundToTheThermometer() {
        // comfortLength 6 gives a 6-byte comfort characteristic, the case in which the comfort
        // level is expected to be visible.
        val thermometer = MijiaThermometerStandIn("A4:C1:38:00:00:01", comfortLength = 6)
        val settings = openSettings(thermometer)
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as DeviceSpecificSettingsFragment

        // A 6-byte comfort characteristic has a comfort face level
        assertTrue(fragment.findPreference<ListPreference>("pref_mijia_lywsd_comfort_level")!!.isVisible)
        val lower = fragment.findPreference<SeekBarPreference>("pref_mijia_lywsd_comfort_temperature_lower")!!
        // Mirrors how a preference commits a user change: the value is stored only if the change
        // listener accepts it.
        if (lower.callChangeListener(30)) lower.value = 30
        idle()

        // Raising the lower bound to 30 also raises the upper preference to 30, and the
        // thermometer receives both bounds in a single write.
        assertEquals(30, fragment.findPreference<SeekBarPreference>("pref_mijia_lywsd_comfort_temperature_upper")!!.value)
        assertEquals(30.0, thermometer.temperatureLower, 0.0)
        assertEquals(30.0, thermometer.temperatureUpper, 0.0)
        assertEquals(1, thermometer.writes)
    }

    @Test
    fun settingsShowInSectionsAndAChangeInOneReachesTheThermometer() {
        val thermometer = MijiaThermometerStandIn("A4:C1:38:00:00:02", comfortLength = 6)
        val settings = openSettings(thermometer)
        idle()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as DeviceSpecificSettingsFragment

        // The temperature bounds are health settings; humidity and the comfort face fall to system
        val sections = (0 until fragment.preferenceScreen.preferenceCount).map { fragment.preferenceScreen.getPreference(it) as PreferenceCategory }
        assertEquals(listOf("Health and measurements", "Device and system"), sections.map { it.title.toString() })
        assertEquals(listOf("pref_mijia_lywsd_comfort_temperature_lower", "pref_mijia_lywsd_comfort_temperature_upper"),
            (0 until sections[0].preferenceCount).map { sections[0].getPreference(it).key })
        assertEquals(listOf("pref_mijia_lywsd_comfort_humidity_lower", "pref_mijia_lywsd_comfort_humidity_upper", "pref_mijia_lywsd_comfort_level"),
            (0 until sections[1].preferenceCount).map { sections[1].getPreference(it).key })
        // The category title is also rendered in the settings window, not just present in the
        // preference tree.
        assertTrue(find(settings.window.decorView, "Device and system") != null)

        val humidity = fragment.findPreference<SeekBarPreference>("pref_mijia_lywsd_comfort_humidity_lower")!!
        if (humidity.callChangeListener(40)) humidity.value = 40
        idle()

        // The change reaches the thermometer and is saved in the device's own preferences, keyed
        // by its address.
        assertEquals(40, thermometer.humidityLower)
        assertEquals(40, GBApplication.getDeviceSpecificSharedPrefs(thermometer.address).getInt("pref_mijia_lywsd_comfort_humidity_lower", 0))
    }
}
