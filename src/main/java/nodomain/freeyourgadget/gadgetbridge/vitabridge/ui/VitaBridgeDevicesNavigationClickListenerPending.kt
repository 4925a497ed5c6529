/*
 * The branch of VitaBridgeDevicesNavigationClickListener that opens the watch faces, kept out of
 * the build until that screen (VitaBridgeDialogs.intent) builds; it goes back into onClick then.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

internal fun VitaBridgeDevicesNavigationClickListenerPending(fragment: VitaBridgeDevicesFragment, classId: Byte) {
        when (classId.toInt()) {
            else -> {
                val host = fragment.requireContext()
                fragment.startActivity(VitaBridgeDialogs.intent(host, null, true))
            }
        }
}
