package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

class VitaBridgeWatchfaceActivityAction(
    private val activity: VitaBridgeWatchfaceActivity,
    private val classId: Byte,
) : () -> Unit {
    override operator fun invoke() = when (classId) {
        0.toByte() -> Unit.also {
            activity.picker.launch(arrayOf("*/*"))
        }
        1.toByte() -> Unit.also {
            activity.refresh()
        }
        2.toByte() -> Unit.also {
            activity.picker.launch(arrayOf("*/*"))
        }
        3.toByte() -> Unit.also {
            activity.picker.launch(arrayOf("*/*"))
        }
        else ->
            Unit.also {
                activity.picker.launch(arrayOf("*/*"))
            }
    }
}
