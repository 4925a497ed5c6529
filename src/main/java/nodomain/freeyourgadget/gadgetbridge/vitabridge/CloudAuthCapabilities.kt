/*
 * Holds authentication and registration settings as immutable values, with defaults that apply
 * wherever a field is not supplied.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

/**
 * Defaults describe e-mail sign-in only, eight-character passwords, six-character codes valid 600
 * seconds and a 60-second resend wait.
 */
data class CloudAuthCapabilities(
    val emailEnabled: Boolean = true,
    val anonymousEnabled: Boolean = false,
    val inviteCodeRequired: Boolean = false,
    val passwordMinLength: Int = 8,
    val codeLength: Int = 6,
    val codeTtlSeconds: Int = 600,
    val resendCooldownSeconds: Int = 60,
    val registrationOpen: Boolean = true,
    val registrationFull: Boolean = false,
    val waitlistEnabled: Boolean = true,
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String = ""
)
