/*
 * Click handlers for the sign-in form, chosen by classId. Case 0 and the default case request a
 * one-time code, case 1 submits the form for the current mode, and case 2 switches to password
 * reset.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

// Button click handlers of VitaBridgeCloudAuthActivity, selected by classId.
class VitaBridgeCloudAuthActivityClickListener(private val  activity: VitaBridgeCloudAuthActivity,private val  classId: kotlin.Byte): android.view.View.OnClickListener {
  override fun onClick(view: android.view.View?) {
    when (classId.toInt()) {
      // Requests a code for "register", while the default case requests one for "reset_password".
      0 -> activity.sendOtpCode("register")
      // The when covers all three modes, so the primary button always submits something.
      1 -> when (activity.currentMode) {
      VitaBridgeCloudAuthActivity.Mode.LOGIN -> activity.submitLogin()
      VitaBridgeCloudAuthActivity.Mode.REGISTER -> activity.submitRegister()
      VitaBridgeCloudAuthActivity.Mode.RESET_PASSWORD -> activity.submitResetPassword()
    }
      2 -> activity.switchMode(VitaBridgeCloudAuthActivity.Mode.RESET_PASSWORD)
      else -> activity.sendOtpCode("reset_password")
    }
  }
}
