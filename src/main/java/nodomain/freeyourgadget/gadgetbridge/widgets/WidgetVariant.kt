/*
 * The sizes and looks a widget can take on the dashboard grid: a width in columns of the 6-column
 * grid and a height in dp, with the name shown in the pickers.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import androidx.annotation.StringRes
import nodomain.freeyourgadget.vitabridge.R

/** One size of a widget: [width] columns of 6, [heightDp] high, shown as [name]. */
data class WidgetVariant(@StringRes val name: Int, val id: String, val width: Int, val heightDp: Int) {
    companion object {
        @JvmField val NUMBER = WidgetVariant(R.string.widget_variant_number, "number", 3, 127)
        @JvmField val GAUGE = WidgetVariant(R.string.widget_variant_gauge, "gauge", 3, 127)
        @JvmField val TALL = WidgetVariant(R.string.widget_variant_tall, "tall", 3, 200)
        @JvmField val WIDE = WidgetVariant(R.string.widget_variant_wide, "wide", 6, 127)
        @JvmField val METRIC_LARGE = WidgetVariant(R.string.widget_variant_large, "metric_large", 6, 200)
        @JvmField val SMALL = WidgetVariant(R.string.widget_variant_small, "small", 6, 96)
        @JvmField val LARGE = WidgetVariant(R.string.widget_variant_large, "large", 6, 260)
        @JvmField val OVERVIEW_TALL = WidgetVariant(R.string.widget_variant_tall, "overview_tall", 3, 260)
    }
}
