/*
 * Lists the device types this app supports, grouped by manufacturer, each with its name and
 * whether its support is experimental.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.os.Bundle
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.vitabridge.R

/**
 * Builds the page once in onCreate: every device type except UNKNOWN becomes one row under the
 * section of its coordinator's manufacturer.
 */
class VitaBridgeSupportedDevicesActivity : AbstractGBActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = VitaBridgePage(this, getString(R.string.vb_devices_supported), false)
        // groupBy keeps first-seen order, so sections follow each maker's first type in enum
        // order, and rows keep enum order.
        DeviceType.entries.filter { it != DeviceType.UNKNOWN }.groupBy { it.deviceCoordinator.manufacturer }.forEach { (maker, types) ->
            val section = page.section(maker)
            // Dividers go only between rows, so three types get two.
            types.forEachIndexed { index, type ->
                if (index > 0) page.addDivider(section)
                val coordinator = type.deviceCoordinator
                page.row(section, getString(coordinator.deviceNameResource), if (coordinator.isExperimental) getString(R.string.vb_devices_experimental) else null)
            }
        }
    }
}
