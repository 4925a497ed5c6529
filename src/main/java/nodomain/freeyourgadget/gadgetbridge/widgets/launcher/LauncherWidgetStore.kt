/*
 * Which widget each home-screen widget shows: its type, its own instance (whose settings live in
 * the instance's preferences file) and the variant the user chose, or none for automatic.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.launcher

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetInstance
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetLayoutStore

object LauncherWidgetStore {
    /** A home-screen widget's [instance] and its chosen variant, null for automatic. */
    data class Binding(val instance: WidgetInstance, val variantId: String?)

    private fun prefs(): SharedPreferences =
        GBApplication.getContext().getSharedPreferences("launcher_widgets", Context.MODE_PRIVATE)

    /** The binding of [appWidgetId], or null when it shows no widget yet. */
    fun get(appWidgetId: Int): Binding? {
        val prefs = prefs()
        val typeId = prefs.getString("$appWidgetId.type", null) ?: return null
        val instanceId = prefs.getString("$appWidgetId.instance", null) ?: return null
        return Binding(WidgetInstance(instanceId, typeId), prefs.getString("$appWidgetId.variant", null))
    }

    /** Lets [appWidgetId] show a new instance of the widget [typeId] in [variantId] (null: automatic). */
    fun put(appWidgetId: Int, typeId: String, variantId: String?) = prefs().edit {
        putString("$appWidgetId.type", typeId)
        putString("$appWidgetId.instance", WidgetLayoutStore.newInstanceId())
        putString("$appWidgetId.variant", variantId)
    }

    fun setVariant(appWidgetId: Int, variantId: String?) = prefs().edit { putString("$appWidgetId.variant", variantId) }

    /** Forgets [appWidgetId] and its instance's settings. */
    fun remove(appWidgetId: Int) {
        get(appWidgetId)?.let { GBApplication.deleteWidgetSharedPrefs(it.instance.instanceId) }
        prefs().edit {
            remove("$appWidgetId.type")
            remove("$appWidgetId.instance")
            remove("$appWidgetId.variant")
        }
    }
}
