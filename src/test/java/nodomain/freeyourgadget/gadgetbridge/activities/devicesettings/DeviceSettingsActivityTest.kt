/*
 * Enters a bind key for an S400 scale on the per-device settings screen, then checks that
 * XiaomiScaleS400Protocol reads the same key back for that address. The device goes into the app's
 * device manager first, because the intent gives the activity only the address, and the activity
 * must find the device from it to show the device-specific fragment.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings

import android.content.Intent
import android.os.Looper
import androidx.preference.EditTextPreference
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.service.devices.miscale.XiaomiScaleS400Protocol
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsActivityTest {
    @Test
    fun bindKeyEnteredOnTheDeviceScreenIsWhatTheScaleReads() {
        val app = ApplicationProvider.getApplicationContext<GBApplication>()
        val scale = GBDevice("C8:47:80:00:00:01", "Xiaomi Scale S400", null, DeviceType.XIAOMI_SCALE_S400)
        // The activity receives only the address, so the device must already be in the manager.
        app.deviceManager.add(scale)

        val intent = Intent(app, DeviceSettingsActivity::class.java).putExtra(GBDevice.EXTRA_DEVICE_ADDRESS, scale.address)
        val activity = Robolectric.buildActivity(DeviceSettingsActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(nodomain.freeyourgadget.vitabridge.R.id.settings_container) as DeviceSpecificSettingsFragment
        val key = fragment.findPreference<EditTextPreference>("authkey")!!
        val bindKey = "00112233445566778899aabbccddeeff"
        // Applies the value the way the preference would: the change listener runs first, and the
        // text is set only if the listener accepts it.
        if (key.callChangeListener(bindKey)) key.text = bindKey
        // Runs the work posted to the main looper before the key is read back.
        shadowOf(Looper.getMainLooper()).idle()

        // The activity titles itself after the device it found from the address.
        assertEquals(scale.aliasOrName, activity.title)
        assertEquals(bindKey, XiaomiScaleS400Protocol.readBindkey(scale.address))
    }
}
