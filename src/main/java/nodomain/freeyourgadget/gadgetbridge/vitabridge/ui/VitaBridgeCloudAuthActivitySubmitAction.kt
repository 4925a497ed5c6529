/*
 * Submit callbacks that run a cloud request in the activity's lifecycle coroutine scope. Case 0
 * logs in by recovery from a two-item list, and the default case creates an anonymous account from
 * one string. Both skip when a request is already submitting. Otherwise they mark the form busy
 * and keep the job in activeRequestJob. They commit the returned session on success and show any
 * error, and finally they always clear the busy state and the job.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.launch

// Dialog submit callbacks that start a cloud request against the given server, selected by classId.
class VitaBridgeCloudAuthActivitySubmitAction(private val  activity: VitaBridgeCloudAuthActivity,private val  server: kotlin.String,private val  classId: kotlin.Byte): kotlin.Function1<kotlin.Any?, kotlin.Boolean> {
  override fun invoke(value: kotlin.Any?): kotlin.Boolean {
    return when (classId.toInt()) {
      0 -> {
  				(value as kotlin.collections.List<kotlin.String>).also {
					activity.run {
						// return@also leaves only the also block, so a repeated submit still
						// returns true below.
						if (submitting) return@also
						val label = getString(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_email_login_action)
						setSubmittingState(label, true)
						activeRequestJob = lifecycle.coroutineScope.launch {
							try {
								// it[0] is the account id and it[1] the recovery code. A shorter
								// list throws inside the try and reaches showError.
								kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient(server).login(it[0], it[1], android.os.Build.MODEL.orEmpty()) }
								  .also { bundle -> commitSession(bundle, showRecoveryPhrase = false) }
							} catch (err: Throwable) {
								showError(err)
							} finally {
								setSubmittingState(label, false)
								// Cleared in finally, so activeRequestJob is null again after
								// success and after failure.
								activeRequestJob = null
							}
						}
					}
				}
				true
			}
      else -> {
  				(value as kotlin.String).also {
					activity.run {
						if (submitting) return@also
						val label = getString(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_email_login_action)
						setSubmittingState(label, true)
						activeRequestJob = lifecycle.coroutineScope.launch {
							try {
								// Unlike recovery login, this session is committed with
								// showRecoveryPhrase = true.
								kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient(server).register(java.time.ZoneId.systemDefault().id, android.os.Build.MODEL.orEmpty(), it) }
								  .also { bundle -> commitSession(bundle, showRecoveryPhrase = true) }
							} catch (err: Throwable) {
								showError(err)
							} finally {
								setSubmittingState(label, false)
								activeRequestJob = null
							}
						}
					}
				}
				// Returns true whether the request started or was skipped.
				true
			}
    }
  }
}
