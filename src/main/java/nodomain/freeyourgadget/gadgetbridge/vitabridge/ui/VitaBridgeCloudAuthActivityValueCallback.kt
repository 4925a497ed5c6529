/*
 * Dispatches one-argument callbacks of the cloud sign-in screen on classId. Cases 1 to 3 are field
 * validators that return an error text for bad input and null when it passes. Case 4 switches the
 * active server and probes it again, and the default case maps a tab index to a mode. Each case
 * casts value to the type it expects, so an argument of another type throws ClassCastException.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

// One-argument callbacks of VitaBridgeCloudAuthActivity, selected by classId.
class VitaBridgeCloudAuthActivityValueCallback(private val  activity: VitaBridgeCloudAuthActivity,private val  classId: kotlin.Byte): kotlin.Function1<kotlin.Any?, kotlin.Any?> {
  override fun invoke(value: kotlin.Any?): kotlin.Any? {
    return when (classId.toInt()) {
      0 -> {
  // Converts the given Int through the activity; the result is returned as is.
  VitaBridgeUi.dp(activity, value as kotlin.Int)
}
      1 -> {
  (value as kotlin.String).run { if (isBlank()) activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_account_id_required) else null }
}
      2 -> {
  (value as kotlin.String).run { if (isBlank()) activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_recovery_code_required) else null }
}
      // Any string that isValidServerUrl rejects, including a blank one, gets the HTTPS hint text.
      3 -> {
  (value as kotlin.String).run { if (!nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient.isValidServerUrl(this)) activity.getText(nodomain.freeyourgadget.vitabridge.R.string.vb_cloud_server_https_hint) else null }
}
      4 -> {
  (value as kotlin.String).run {
      // Runs before any server state changes, so it sees the form as the user left it.
      activity.captureTypedEmail()
      activity.activeServer = nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient.normalizeServer(this)
      activity.prefs.setCloudServer(activity.activeServer)
      // Clearing probedServer and capabilities drops what was known about the previous server, so
      // render() draws the default capabilities until the probe called with true below.
      activity.probedServer = null
      activity.capabilities = nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities()
      activity.inviteRequired = false
      activity.render()
      activity.probeCapabilitiesIfNeeded(true)
      // Always returns true, while the validator cases return text or null.
      true
    }
}
      else -> {
  // Index 0 selects REGISTER, and every other index, such as 1, selects LOGIN.
  activity.switchMode(if (value as kotlin.Int == 0) VitaBridgeCloudAuthActivity.Mode.REGISTER else VitaBridgeCloudAuthActivity.Mode.LOGIN)
  kotlin.Unit
}
    }
  }
}
