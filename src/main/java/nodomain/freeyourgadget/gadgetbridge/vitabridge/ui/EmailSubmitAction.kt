/*
 * Handles the submit button of the e-mail step of cloud sign-in. It trims the entered address, and
 * an invalid one gets an inline error and focus. Otherwise it launches a lifecycle-scoped
 * coroutine that requests a login code, then opens the OTP dialog on success or an API error
 * dialog on failure. The shared submitted flag and the dimmed, disabled button lock out repeat
 * taps while the request runs, and the finally block always restores both. The launched job goes
 * into jobRef so its owner can cancel it.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.coroutineScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.vitabridge.R

/** Validates the entered e-mail address and starts the login request. */
internal class EmailSubmitAction(
    private val submitted: Ref.BooleanRef,
    private val emailInput: VitaBridgeDialogs.Field,
    private val activity: AppCompatActivity,
    private val statusView: TextView,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val baseUrl: String
) : Function2<AlertDialog, Button, Unit> {

    override fun invoke(dialog: AlertDialog, submit: Button) {
        // A request is already running, so the tap is ignored and a second login-code request
        // never starts.
        if (submitted.element) return
        val email = emailInput.value.trim().toString()
        if (!VitaBridgeCloudClient.isValidEmail(email)) {
            emailInput.showError(activity.getString(R.string.vb_cloud_email_invalid))
            emailInput.edit.requestFocus()
            return
        }
        statusView.visibility = View.GONE
        // The flag is set before launching, so a tap that arrives before the coroutine runs is
        // already dropped by the guard above.
        submitted.element = true
        submit.isEnabled = false
        submit.alpha = 0.45f
        submit.text = activity.getString(R.string.vb_cloud_submitting)
        jobRef.element = activity.lifecycle.coroutineScope.launch {
            try {
                VitaBridgeCloudClient.verifyEmailById(baseUrl, email).getOrThrow()
                VitaBridgeHaptics.success(activity)
                VitaBridgeCloudAuthDialogs.showOtpDialog(activity, baseUrl, email, dialog)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                VitaBridgeErrorDialogs.showApiError(
                    activity,
                    e,
                    baseUrl,
                    VitaBridgeDialogs.ErrorMessageContext.AUTH_SEND_LOGIN_CODE
                )
            } finally {
                submitted.element = false
                submit.isEnabled = true
                submit.alpha = 1f
                submit.text = activity.getString(R.string.vb_cloud_continue)
            }
        }
    }
}
