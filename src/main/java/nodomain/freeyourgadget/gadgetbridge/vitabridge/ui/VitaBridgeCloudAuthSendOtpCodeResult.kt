/*
 * A suspending helper that does blocking work and returns any thrown exception as a failed Result:
 * it asks the cloud server to email a verification code. (The watch face import that stood beside
 * it is in VitaBridgeWatchfaceImport.kt.)
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudSendCodeResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient

internal suspend fun sendEmailCodeResult(
    activity: VitaBridgeCloudAuthActivity,
    server: String,
    emailValue: String,
    purpose: String,
    inviteValue: String,
): Result<CloudSendCodeResult> = runCatching {
    val client = VitaBridgeCloudClient(server)
    // An invite code is sent only for registration, and only if one was typed; otherwise null goes
    // to the client.
    val inviteCode = if (purpose == "register" && inviteValue.isNotEmpty()) inviteValue else null
    client.sendEmailCode(emailValue, purpose, inviteCode, VitaBridgeCloudAuthDialogs.currentLocaleTag(activity))
}
