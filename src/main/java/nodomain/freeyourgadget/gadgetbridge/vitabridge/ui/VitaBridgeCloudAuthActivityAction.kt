/*
 * Dispatches no-argument callbacks on classId. Case 0 and the default case open dialogs whose
 * submit runs a cloud request through VitaBridgeCloudAuthActivitySubmitAction. Cases 1 and 2 build the
 * prefs and secret store objects, case 3 opens the server editor, and case 4 restores the built-in
 * server. The dialog cases first call ensureValidServer and pass the server it returns into the
 * submit callback, so the request goes to the server that was checked when the dialog opened.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

// No-argument callbacks of VitaBridgeCloudAuthActivity, selected by classId.
class VitaBridgeCloudAuthActivityAction(private val  activity: VitaBridgeCloudAuthActivity,private val  classId: kotlin.Byte): kotlin.Function0<kotlin.Any?> {
  override fun invoke(): kotlin.Any? {
    when (classId.toInt()) {
      0 -> return 		activity.run {
			// A null result opens no dialog, and the case still returns Unit.
			activity.ensureValidServer()?.let { server ->
				activity.showTextInput(
					title = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_invite_dialog_title),
					field = nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs.InputFieldSpec(
						hint = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_invite_hint),
						inputType = android.text.InputType.TYPE_CLASS_TEXT,
					),
					message = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_invite_dialog_subtitle),
					positiveLabel = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_anon_create_action),
					allowEmpty = true,
					onPositive = VitaBridgeCloudAuthActivitySubmitAction(activity, server, 1),
				)
			}
			kotlin.Unit
		}

      // Each call builds a new VitaBridgePrefs bound to the activity itself.
      1 -> return nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs(activity)
      // Passes the application context, so the store gets no reference to the activity.
      2 -> return 	nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore(activity.applicationContext)

      3 -> {
        activity.editServerUrl()
        return kotlin.Unit
      }
      4 -> return 		activity.run {
			activity.captureTypedEmail()
			// This is the same reset sequence as the server-change case in
			// VitaBridgeCloudAuthActivityValueCallback, but with a fixed URL and a toast that confirms
			// the reset.
			activity.activeServer = "https://api.cloud.example"
			// The URL is written to prefs as well as held in activeServer.
			activity.prefs.setCloudServer(activity.activeServer)
			activity.probedServer = null
			activity.capabilities = nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities()
			activity.inviteRequired = false
			android.widget.Toast.makeText(activity, activity.getString(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_server_reset_done), android.widget.Toast.LENGTH_SHORT).show()
			activity.render()
			// The probe runs after render(), so the screen first shows the cleared capabilities.
			activity.probeCapabilitiesIfNeeded(true)
			kotlin.Unit
		}
      else -> return 		activity.run {
			// Both fields are required, because each validator rejects a blank value. onPositive
			// receives the values in field order, account id first and recovery code second, which
			// is the order VitaBridgeCloudAuthActivitySubmitAction case 0 reads them in.
			activity.ensureValidServer()?.let { server ->
				activity.showMultiTextInput(
					title = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_recovery_login_title),
					subtitle = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_recovery_login_subtitle),
					fields = listOf(
						nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs.InputFieldSpec(
							label = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_account_id_label),
							hint = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_account_id_hint),
							monospace = true,
							validator = { value -> if (value.isBlank()) activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_account_id_required) else null },
						),
						nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs.InputFieldSpec(
							label = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_recovery_code_label),
							hint = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_recovery_code_hint),
							inputType = android.text.InputType.TYPE_CLASS_TEXT or
								android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD,
							monospace = true,
							validator = { value -> if (value.isBlank()) activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_recovery_code_required) else null },
						),
					),
					positiveLabel = activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_recovery_login_action),
					onPositive = VitaBridgeCloudAuthActivitySubmitAction(activity, server, 0),
				)
			}
			kotlin.Unit
		}
    }
  }
}
