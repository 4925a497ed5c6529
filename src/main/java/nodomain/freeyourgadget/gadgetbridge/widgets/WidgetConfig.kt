/*
 * How one widget instance is shown: its variant, its own settings and the dashboard's device
 * selection. The size flags tell the widgets what room the variant gives them.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import android.content.Context
import androidx.annotation.StringRes
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.Prefs

/**
 * One instance's [prefs] and [variant]; [all] and [multiselect] are the dashboard's device
 * selection (every device, or the checked addresses).
 */
class WidgetConfig(
    val instance: WidgetInstance,
    val prefs: Prefs,
    val all: Boolean,
    val multiselect: Set<String>,
    val variant: WidgetVariant,
) {
    /** Full width and tall: room for a large chart. */
    val isLarge: Boolean get() = variant.width >= 6 && variant.heightDp >= 200

    /** Full width: stats sit in a row beside the value. */
    val isLargeStyle: Boolean get() = variant.width >= 6

    val isWide: Boolean get() = variant.width >= 6

    val isTall: Boolean get() = variant.heightDp >= 200

    /** Whether the variant draws a history (a tall or large tile). */
    val needsHistory: Boolean get() = isTall || isLarge

    @JvmName("isLargeVariant") fun isLarge() = isLarge
    @JvmName("isLargeStyleVariant") fun isLargeStyle() = isLargeStyle
    @JvmName("isTallVariant") fun isTall() = isTall

    /** The instance's own title ("widget_title"), else the widget's label. */
    fun title(context: Context, @StringRes label: Int): String =
        prefs.getString("widget_title", "")?.takeIf { it.isNotBlank() } ?: context.getString(label)

    /**
     * The selected devices that support [widget]; the instance's own choice ("widget_devices",
     * addresses) narrows the dashboard's when set.
     */
    fun resolveDevices(widget: GBWidget): List<GBDevice> {
        val own = prefs.getStringSet("widget_devices", emptySet())
        return GBApplication.app().deviceManagerInstance.devices.filter {
            (all || it.address in multiselect) && (own.isEmpty() || it.address in own) && widget.isSupportedBy(it)
        }
    }
}
