@file:JvmName("WidgetGrid")
/*
 * A placed widget and the grid arithmetic of the dashboard: requests of a column, a span and a
 * height are stacked top to bottom in their order, each one landing below the lowest request it
 * shares a column with.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import android.content.SharedPreferences
import java.io.Serializable
import nodomain.freeyourgadget.gadgetbridge.GBApplication

/** One widget on the dashboard: its own settings live under [instanceId]; [typeId] is the widget's id. */
data class WidgetInstance(val instanceId: String, val typeId: String) : Serializable

/** A cell request or its place: [x] and [width] in columns, [y] and [height] in any unit. */
data class GridRect(@JvmField val x: Int, @JvmField val y: Int, @JvmField val width: Int, @JvmField val height: Int)

/** The settings of one widget instance. */
fun getWidgetSharedPrefs(instanceId: String): SharedPreferences? = GBApplication.getWidgetSharedPrefs(instanceId)

/**
 * Places [rects] in order on a grid of [columns]: each keeps its column (moved left when it would
 * stick out) and its span (at most [columns]), and goes right below the requests before it that
 * share one of its columns.
 */
fun stack(columns: Int, rects: List<GridRect>): List<GridRect> {
    val bottoms = IntArray(columns.coerceAtLeast(1))
    return rects.map { rect ->
        val width = rect.width.coerceIn(1, bottoms.size)
        val x = rect.x.coerceIn(0, bottoms.size - width)
        val y = (x until x + width).maxOf { bottoms[it] }
        for (column in x until x + width) bottoms[column] = y + rect.height
        GridRect(x, y, width, rect.height)
    }
}

/** The size of a placement in the cells of [columns] columns: its variant's width and height. */
private fun cellOf(placement: WidgetPlacement, columns: Int): GridRect {
    val variant = WidgetRegistry.byId(placement.instance.typeId)?.variant(placement.variantId)
        ?: WidgetVariant.NUMBER
    return GridRect(placement.x, 0, variant.width.coerceAtMost(columns), variant.heightDp)
}

/**
 * [placement] moved to the column where it stacks highest below [placed] on [columns] columns,
 * the leftmost of equally high ones.
 */
fun placeAtFirstFree(columns: Int, placed: List<WidgetPlacement>, placement: WidgetPlacement): WidgetPlacement {
    val before = placed.map { cellOf(it, columns) }
    val cell = cellOf(placement, columns)
    val best = (0..(columns - cell.width).coerceAtLeast(0)).minByOrNull { x ->
        stack(columns, before + cell.copy(x = x)).last().y
    } ?: 0
    return placement.copy(x = best)
}
