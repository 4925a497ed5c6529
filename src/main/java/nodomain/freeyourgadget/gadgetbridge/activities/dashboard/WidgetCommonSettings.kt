package nodomain.freeyourgadget.gadgetbridge.activities.dashboard

import android.text.InputType
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingsBuilder
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.vitabridge.R

/**
 * The settings every widget instance has: its look ("widget_variant"), its title and, for a
 * home-screen widget, the devices it shows data of (the dashboard's selection otherwise).
 */
fun DeviceSettingsBuilder.widgetCommonSettings(widget: GBWidget, launcher: Boolean) {
    action("widget_variant", R.string.widget_settings_variant)
    text("widget_title", R.string.widget_settings_title, InputType.TYPE_CLASS_TEXT)
    if (launcher) {
        val devices = GBApplication.app().deviceManagerInstance.devices.filter { widget.isSupportedBy(it) }
        multiChoice("widget_devices", R.string.widget_settings_devices, devices.map { it.address to it.aliasOrName })
    }
}
