/*
 * The install screen: it shows the install session of the file it is opened with (its data URI)
 * for the device in its "device" extra, as the watch-face screen opens it. Its
 * InstallSessionViewModel prepares and checks the session, or reattaches to the running one when
 * opened without a file, and closes it when the screen is finished; its install button, enabled
 * while the session is ready, installs the files and the screen shows the state to the end. A
 * watch that manages its watch faces itself takes the package as it is: its install button sends
 * the file to the device.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.install

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.install.InstallState
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces
import nodomain.freeyourgadget.vitabridge.R

class FwAppInstallerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val device = intent.getParcelableExtra<GBDevice>(GBDevice.EXTRA_DEVICE) ?: return finish()
        val uri = intent.data
        if (uri != null && device.deviceCoordinator.supportsWatchfaceManagement(device)) {
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 48, 48, 48)
                addView(TextView(this@FwAppInstallerActivity).apply { text = getString(R.string.vb_fw_install_title, device.aliasOrName) })
                addView(TextView(this@FwAppInstallerActivity).apply { text = VitaBridgeWatchfaces.fileName(this@FwAppInstallerActivity, uri) })
                addView(Button(this@FwAppInstallerActivity).apply {
                    text = getString(R.string.vb_fw_install_action)
                    setOnClickListener {
                        GBApplication.deviceService(device).onInstallApp(uri)
                        finish()
                    }
                })
            })
            return
        }
        val files = listOfNotNull(intent.data).map { InstallableFile(it) }
        val viewModel: InstallSessionViewModel by viewModels { viewModelFactory { initializer { InstallSessionViewModel(device, files) } } }
        val status = TextView(this)
        val install = Button(this).apply { text = getString(R.string.vb_fw_install_action); isEnabled = false }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(status)
            addView(install)
        })
        title = device.aliasOrName
        val session = viewModel.session ?: return
        install.setOnClickListener { session.install() }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                session.stateMachine.state.collect {
                    status.text = it.text(this@FwAppInstallerActivity)
                    install.isEnabled = it is InstallState.Ready
                }
            }
        }
    }
}
