package nodomain.freeyourgadget.gadgetbridge.activities

import android.view.View

/**
 * A main-screen page with its own header. Its header shade is the divider line under that header,
 * which the main screen colours like the other bar shades.
 */
interface HeaderShadePage {
    val headerShade: View?
}
