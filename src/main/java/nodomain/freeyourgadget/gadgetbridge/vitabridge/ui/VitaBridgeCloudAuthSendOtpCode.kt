/*
 * Coroutine extensions on the auth activity that run the two network steps of email sign-in. Each
 * one makes its call on Dispatchers.IO, then returns to the caller's context. It checks that the
 * activity is not finishing or destroyed before touching any views. Sending a code reports the
 * result in the banner and drives the resend cooldown. Submitting either finishes the activity or
 * shows the error and leaves submitting mode.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.vitabridge.R

internal suspend fun VitaBridgeCloudAuthActivity.sendOtpCodeAndReport(server: String, emailValue: String, purpose: String, inviteValue: String) {
    val sendResult = withContext(Dispatchers.IO) {
        sendEmailCodeResult(this@sendOtpCodeAndReport, server, emailValue, purpose, inviteValue)
    }
    // The flag is cleared before the liveness check, so it is reset even when the activity is
    // already gone.
    sendingCode = false
    if (isFinishing || isDestroyed) return
    val banner = bannerView ?: return
    sendResult.onSuccess { result ->
        val totalMinutes = (result.expiresInSeconds / 60).coerceAtLeast(1)
        val messageResId = if (purpose == "register") R.string.vb_cloud_code_sent_hint else R.string.vb_cloud_code_sent_reset_hint
        VitaBridgeCloudAuthDialogs.showBanner(banner, this, getString(messageResId, totalMinutes), error = false)
        startCooldown(result.cooldownSeconds)
        otpField?.editText?.requestFocus()
    }
    sendResult.onFailure { ex ->
        val apiError = ex as? VitaBridgeCloudClient.ApiException
        // This server error reveals the hidden invite field, marks an invite as required and
        // focuses it with an error.
        if (purpose == "register" && apiError?.errorCode == "invalid_invite_code") {
            inviteRequired = true
            inviteField?.container?.visibility = View.VISIBLE
            inviteField?.showError(getString(R.string.vb_cloud_invite_rejected))
            inviteField?.editText?.requestFocus()
        }
        VitaBridgeCloudAuthDialogs.showBanner(banner, this, VitaBridgeCloudAuthDialogs.formatCloudError(this, ex), error = true)
        // A positive retryAfterSeconds restarts the cooldown. When it is null, zero or another
        // error, the send button state is resynced so the user can try again.
        if (apiError?.errorCode == "code_cooldown" && (apiError.retryAfterSeconds ?: 0) > 0) {
            startCooldown(apiError.retryAfterSeconds!!)
        } else {
            otpField?.button?.let { syncSendButtonState(it) }
        }
    }
}

/** Signs in with the email code and finishes the activity on success. */
internal suspend fun VitaBridgeCloudAuthActivity.submitEmailLogin(server: String, emailValue: String, purpose: String, inviteValue: String) {
    val r = withContext(Dispatchers.IO) {
        runCatching {
            emailLoginResult(server, emailValue, purpose, this@submitEmailLogin)
        }
    }
    // The login result is dropped if the activity closed while the request ran.
    if (isFinishing || isDestroyed) return
    r.onSuccess { session ->
        Toast.makeText(this, getString(R.string.vb_cloud_email_login_done), Toast.LENGTH_SHORT).show()
        finishAuthenticated(session, VitaBridgeCloudAuthActivity.Mode.LOGIN)
    }
    r.onFailure { ex ->
        setSubmittingState(getString(R.string.vb_cloud_email_login_action), false)
        bannerView?.let { VitaBridgeCloudAuthDialogs.showBanner(it, this, VitaBridgeCloudAuthDialogs.formatCloudError(this, ex), error = true) }
    }
}
