/*
 * Starts or restarts loading of the cloud key list. It hides the given view, shows a loading
 * message, and runs loadCloudKeys in the activity's lifecycle scope with every dependency passed
 * through.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.vitabridge.R

internal class CloudKeysLoadStart(
    private val view: TextView,
    private val statusView: TextView,
    private val activity: AppCompatActivity,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val session: CloudV1Session,
    private val store: VitaBridgeSecretStore,
    private val onDone: () -> Unit,
    private val loadRef: Ref.ObjectRef<(suspend () -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        view.visibility = View.GONE
        statusView.text = activity.getString(R.string.vb_cloud_keys_loading)
        // Any earlier load is cancelled before the new job replaces it in jobRef, so at most one
        // job started here stays referenced.
        jobRef.element?.cancel()
        jobRef.element = activity.lifecycleScope.launch {
            loadCloudKeys(activity, session, store, onDone, loadRef, statusView, view)
        }
    }
}
