/*
 * Opens the create-API-key dialog from a button in another dialog, unless a request tracked by the
 * shared submitted flag is still running. Once a key is created, any job held in resultRef is
 * cancelled before onCreated runs, so that job cannot still be working after creation has been
 * reported.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore

internal class ShowCreateApiKeyAction(
    private val submitted: Ref.BooleanRef,
    private val activity: AppCompatActivity,
    private val session: CloudV1Session,
    private val store: VitaBridgeSecretStore,
    private val template: AssistantPromptTemplate,
    private val onCreated: () -> Unit,
    private val resultRef: Ref.ObjectRef<Job?>
) : Function2<AlertDialog, Button, Unit> {

    override fun invoke(dialog: AlertDialog, btn: Button) {
        if (submitted.element) return
        VitaBridgeCloudAuthDialogs.showCreateApiKeyDialog(
            activity,
            session,
            store,
            false,
            template
        ) { _ ->
            resultRef.element?.cancel()
            onCreated()
        }
    }
}
