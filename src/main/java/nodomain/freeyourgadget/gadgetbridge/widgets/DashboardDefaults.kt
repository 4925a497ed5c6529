/*
 * Builds the first dashboard layout, and picks the widgets to offer when a device is added. The
 * placement builder walks a fixed list of rows in order. Each row drops candidates that are
 * already used or that no available device supports, and keeps as many as fit the 6-column grid.
 * It then appends placements whose column is the index in the row times the variant width. The
 * used set and the placement list are shared by all rows, so a widget listed in two rows is placed
 * only by the first row that can place it.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.DeviceHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDailyEnergyWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.BloodPressureWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.BodyEnergyWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.DistanceWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.GoalsWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.HeartRateWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.HrvWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.LastActivityWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.PaiWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.SleepScoreWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.SleepWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.StepsWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.StressWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TodayWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TrainingLoadWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TrainingReadinessWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.Vo2MaxWidget
import org.slf4j.LoggerFactory

/** The default dashboard layout. */
object DashboardDefaults {
    private val LOG = LoggerFactory.getLogger(DashboardDefaults::class.java)

    /** One siting decision: the variant to size the widgets of a row for, and the ordered
     * widgets to site. Overflowing candidates are dropped, never wrapped. */
    private class Row(val variant: WidgetVariant, vararg val candidates: GBWidget)

    /** Widgets that [device] supports, that no other known device supports and that are not on
     * the dashboard yet. */
    fun newWidgets(device: GBDevice): ArrayList<GBWidget> {
        // Every known device except the one being checked, matched by address; when it is the only
        // device this list is empty, so the none-check passes for every widget it supports.
        val otherDevices = GBApplication.app().deviceManagerInstance.devices
            .filter { it.address != device.address }
        // Type ids of widgets already on the dashboard, so a widget added earlier is never offered
        // again.
        val alreadyAdded = WidgetLayoutStore.instances().map { it.typeId }.toSet()
        // The result keeps registry order.
        return WidgetRegistry.all().filter { widget ->
            widget.id !in alreadyAdded &&
                    widget.isSupportedBy(device) &&
                    otherDevices.none { widget.isSupportedBy(it) }
        }.toCollection(ArrayList())
    }

    /**
     * Generate the default dashboard placements for the available devices.
     */
    fun placements(): ArrayList<WidgetPlacement> {
        val devices = DeviceHelper.getInstance().availableDevices
        // Widgets placed by earlier rows, shared by all rows so no widget is placed twice.
        val used = mutableSetOf<GBWidget>()
        val placements = arrayListOf<WidgetPlacement>()

        // A local extension, so each row reads and updates the same devices, used set and
        // placement list.
        fun Row.place() {
            // How many widgets of this variant fit into the 6 columns of a row
            val capacity = 6 / variant.width
            // Example: in a row whose variant is 3 columns wide the capacity is 2; if four
            // candidates leave one already used and one unsupported, two remain and both fit. A
            // variant wider than 6 gives capacity 0, and an empty result returns without placing
            // anything.
            val widgets = candidates
                .filterNot(used::contains)
                .filter { widget -> devices.any(widget::isSupportedBy) }
                .take(capacity)
                .takeIf { it.isNotEmpty() } ?: return

            // A widget is marked used only when it is actually placed. Its column is indexInRow
            // times the variant width, so index 2 at width 2 starts at column 4.
            fun place(widget: GBWidget, widgetVariant: WidgetVariant, indexInRow: Int) {
                used.add(widget)
                placements.add(
                    WidgetPlacement(
                        WidgetInstance(widget.id, widget.id),
                        widgetVariant.id,
                        indexInRow * widgetVariant.width
                    )
                )
            }

            // A capacity of 1 means the row variant is already wider than half the grid, so a lone
            // widget keeps it.
            if (
                widgets.size == 1
                && capacity > 1
            ) {
                // A lone widget takes the full-width variant of the same height, if it has one
                val widget = widgets.single()
                // With no 6-wide variant of the same height, the row places nothing, and the
                // widget stays unused so a later row may still place it.
                val widgetVariant = widget
                    .variants
                    .firstOrNull { it.width == 6 && it.heightDp == variant.heightDp }
                    ?: return
                place(widget, widgetVariant, 0)
            } else {
                // Several widgets sit side by side in the row variant, filling columns from 0.
                widgets.forEachIndexed { index, widget ->
                    place(widget, variant, index)
                }
            }
        }

        // Rows run in this order, which is also the order of the returned placements; a row whose
        // candidates all drop out adds nothing.
        val rows = listOf(
            Row(WidgetVariant.LARGE, TodayWidget),
            Row(WidgetVariant.SMALL, GoalsWidget),
            Row(WidgetVariant.WIDE, VitaBridgeDailyEnergyWidget),
            Row(WidgetVariant.NUMBER, StepsWidget, SleepWidget, DistanceWidget, HeartRateWidget),
            Row(WidgetVariant.WIDE, LastActivityWidget),
            Row(WidgetVariant.TALL, StressWidget, HrvWidget, BodyEnergyWidget, SleepScoreWidget),
            Row(WidgetVariant.NUMBER, TrainingLoadWidget, TrainingReadinessWidget, Vo2MaxWidget, PaiWidget),
            Row(WidgetVariant.WIDE, BloodPressureWidget),
        )
        for (row in rows) {
            row.place()
        }

        return placements
    }
}
