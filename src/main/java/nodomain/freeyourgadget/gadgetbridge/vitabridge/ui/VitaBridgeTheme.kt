/*
 * The look of the screens built in code: the page canvas colour, and the theme and system bars an
 * activity applies before it builds its views.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.core.view.WindowCompat
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeTheme {
    fun canvas(context: Context): Int = context.getColor(R.color.vb_canvas)

    /** Sets the app theme; with [lightBars] the system bars take the canvas colour and dark icons. */
    fun apply(activity: Activity, lightBars: Boolean) {
        activity.setTheme(R.style.AppTheme)
        if (lightBars) {
            val window = activity.window
            window.statusBarColor = canvas(activity)
            window.navigationBarColor = canvas(activity)
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = true
                isAppearanceLightNavigationBars = true
            }
        }
    }

    /** Gives [view] the page canvas as its background. */
    @JvmStatic
    fun applyPaperOrBlackBackground(view: View) = view.setBackgroundColor(canvas(view.context))
}

/** Gives this view the page canvas as its background. */
fun View.applyPaperOrBlackBackground() = VitaBridgeTheme.applyPaperOrBlackBackground(this)
