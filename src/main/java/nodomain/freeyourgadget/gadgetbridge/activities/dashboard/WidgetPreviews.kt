/*
 * Fills a widget grid with one preview tile per variant of a widget, drawn from its preview data,
 * and reports the variant the user taps. The selected variant is outlined.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt
import nodomain.freeyourgadget.gadgetbridge.util.Prefs
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetInstance
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

/** The config a preview of [widget] in [variant] is drawn with: no settings of its own, every device. */
fun previewConfig(context: Context, widget: GBWidget, variant: WidgetVariant) = WidgetConfig(
    WidgetInstance("preview", widget.id),
    Prefs(context.getSharedPreferences("widget_preview", Context.MODE_PRIVATE)),
    true,
    emptySet(),
    variant,
)

/**
 * Shows the variants of [widget] in [grid], outlining [selectedId] (or the [automatic] entry when
 * [autoSelected]); a tap on a variant calls [onPick] with its id.
 */
fun showVariantPreviews(
    grid: WidgetGridLayout,
    widget: GBWidget,
    selectedId: String?,
    automatic: (() -> Unit)?,
    autoSelected: Boolean,
    onPick: (String?) -> Unit,
) {
    val context = grid.context
    val density = context.resources.displayMetrics.density
    val margin = (4 * density).roundToInt()
    val accent = MaterialColors.getColor(grid, R.attr.colorPrimary)
    grid.removeAllViews()
    grid.columns = 6

    fun card(selected: Boolean, cellWidth: Int, heightDp: Int) = MaterialCardView(context).apply {
        strokeWidth = if (selected) (2 * density).roundToInt() else 0
        strokeColor = accent
        layoutParams = `WidgetGridLayout$LayoutParams`(0, cellWidth, (heightDp * density).roundToInt()).apply {
            setMargins(margin, margin, margin, margin)
        }
    }

    if (automatic != null) {
        val entry = card(autoSelected, 6, 48)
        entry.addView(TextView(context).apply {
            text = context.getString(R.string.automatic)
            gravity = Gravity.CENTER
        })
        entry.setOnClickListener { automatic() }
        grid.addView(entry)
    }
    val data = widget.previewData()
    for (variant in widget.variants) {
        val entry = card(!autoSelected && variant.id == selectedId, variant.width, variant.heightDp)
        val tile = widget.createView(LayoutInflater.from(context), entry, variant)
        widget.bind(tile, variant, previewConfig(context, widget, variant), data)
        entry.addView(tile)
        entry.contentDescription = context.getString(variant.name)
        entry.setOnClickListener { onPick(variant.id) }
        grid.addView(entry)
    }
}
