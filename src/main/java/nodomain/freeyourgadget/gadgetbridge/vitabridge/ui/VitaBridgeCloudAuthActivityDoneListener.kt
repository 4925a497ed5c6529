/*
 * Editor-action listeners that submit the register form, the login form or the reset-password form
 * when the keyboard reports IME_ACTION_DONE, for classId 0, 1 and any other value in that order.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

// Submits the current form when the keyboard's "done" action is pressed, selected by classId.
class VitaBridgeCloudAuthActivityDoneListener(private val  activity: VitaBridgeCloudAuthActivity,private val  classId: kotlin.Byte): android.widget.TextView.OnEditorActionListener {
  override fun onEditorAction(view: android.widget.TextView?, actionId: kotlin.Int, event: android.view.KeyEvent?): kotlin.Boolean {
    return when (classId.toInt()) {
      0 -> {
  				// Only IME_ACTION_DONE submits and returns true to consume the action. Every other
  				// action returns false and is left to the default handling.
  				if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					activity.submitRegister()
					true
				} else {
					false
				}
			}
      1 -> {
  				if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					activity.submitLogin()
					true
				} else {
					false
				}
			}
      else -> {
  				if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					activity.submitResetPassword()
					true
				} else {
					false
				}
			}
    }
  }
}
