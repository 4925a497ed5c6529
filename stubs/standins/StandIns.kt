/*
 * Starts the stand-ins that the program needs on this machine and points the app's own settings
 * at them. Called by the start command (StartProgram) and by the tests before the app's code runs;
 * each area adds its stand-in here.
 */
package standins

import android.content.Context
import androidx.preference.PreferenceManager

object StandIns {
    fun start(context: Context) {
        AndroidKeyStoreStandIn.install()
        BluetoothRadioStandIn.install(context)
        HealthConnectStandIn.grantAtStart(context)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("vb_cloud_server", CloudServerStandIn.url)
            .apply()
    }
}
