/*
 * A service a workout can be uploaded to, with the menu item that uploads to it. classId tells
 * the services apart where they are asked in different ways: 0 is Endurain, 1 Wanderer.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import androidx.annotation.IdRes

class EndurainUploadTarget(val service: String, val classId: Byte, @IdRes private val uploadMenuItemRes: Int) {
    @IdRes
    fun getUploadMenuItemRes(): Int = uploadMenuItemRes
}
