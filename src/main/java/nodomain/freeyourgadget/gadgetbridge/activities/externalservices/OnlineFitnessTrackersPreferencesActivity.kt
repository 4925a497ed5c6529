/*
 * The online fitness services the app can upload workouts to, each with its settings and login
 * (ExternalServiceSettingsFragment). A login that ends in the browser comes back here through
 * ExternalServiceOAuthCallbackActivity.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.externalservices

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalServiceRegistry
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePageScaffold
import nodomain.freeyourgadget.vitabridge.R

class OnlineFitnessTrackersPreferencesActivity : AbstractGBActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scaffold = VitaBridgePageScaffold.attach(this, getString(R.string.pref_title_online_fitness_trackers), null)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scaffold.content.addView(list)
        ExternalServiceRegistry.ALL.forEachIndexed { index, service ->
            // Fixed ids, so that the fragments find their containers again when the screen is recreated
            val container = FrameLayout(this).apply { id = index + 1 }
            list.addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .replace(container.id, ExternalServiceSettingsFragment.newInstance(service), service.id)
                    .commitNow()
            }
        }
    }
}
