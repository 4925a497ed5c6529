package nodomain.freeyourgadget.gadgetbridge.widgets

import java.io.Serializable

/** One widget placed in the dashboard layout. */
data class WidgetPlacement(val instance: WidgetInstance, val variantId: String, val x: Int) : Serializable
