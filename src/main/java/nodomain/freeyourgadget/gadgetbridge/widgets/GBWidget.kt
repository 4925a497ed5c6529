/*
 * Contract that every dashboard widget implements: id, label, icon, offered variants, device
 * support and its view handling. loadData is the one suspending call and produces the data. bind,
 * bindLoading and onClick then act on a view that createView built for a given variant.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettings

/**
 * A dashboard widget. Fetching happens in [loadData]; [bind] only ever redraws fetched data.
 */
interface GBWidget {
    val id: String

    @get:StringRes
    val label: Int
    /**
     * Order matters: the migration takes the first entry as the default variant, and the default
     * layout searches here for a 6-wide variant of matching height.
     */
    val variants: List<WidgetVariant>
    fun previewData(): Any

    /** Fetch or aggregate the data to show. */
    suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any?

    /** Redraw [view] with fetched [data]. */
    fun bind(view: View, variant: WidgetVariant, widgetContext: WidgetConfig, data: Any?)

    fun bindLoading(view: View, variant: WidgetVariant, widgetContext: WidgetConfig)

    fun onClick(view: View, variant: WidgetVariant, widgetContext: WidgetConfig, position: Int)

    /**
     * Decides both which widgets the default layout places and which widgets are offered when a
     * device is added.
     */
    fun isSupportedBy(device: GBDevice): Boolean
    fun displayName(context: Context): String = context.getString(label)

    /** A line about what the widget shows, or null. */
    fun displayDescription(context: Context): String? = null
    val icon: Int

    fun createView(inflater: LayoutInflater, container: ViewGroup, variant: WidgetVariant): View
    /**
     * Returns null by default, meaning the widget has no settings.
     */
    fun settings(context: Context, variant: WidgetVariant): DeviceSettings? = null

    /** The variant with [id], or the widget's first variant. */
    fun variant(id: String?): WidgetVariant =
        variants.firstOrNull { it.id == id } ?: variants.first()
}
