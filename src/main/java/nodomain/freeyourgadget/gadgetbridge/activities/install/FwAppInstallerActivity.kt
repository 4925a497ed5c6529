/*
 * The install screen: it shows the install session of the file it is opened with (its data URI)
 * for the device in its "device" extra, as the watch-face screen opens it. Its
 * InstallSessionViewModel prepares and checks the session, or reattaches to the running one when
 * opened without a file, and closes it when the screen is finished.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.install

import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

class FwAppInstallerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val device = intent.getParcelableExtra<GBDevice>(GBDevice.EXTRA_DEVICE) ?: return finish()
        val files = listOfNotNull(intent.data).map { InstallableFile(it) }
        val viewModel: InstallSessionViewModel by viewModels { viewModelFactory { initializer { InstallSessionViewModel(device, files) } } }
        val status = TextView(this).apply { setPadding(48, 48, 48, 48) }
        setContentView(status)
        title = device.aliasOrName
        val session = viewModel.session ?: return
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                session.stateMachine.state.collect { status.text = it.text(this@FwAppInstallerActivity) }
            }
        }
    }
}
