/*
 * A three-argument function object whose behavior is chosen by classId. Case 0 launches
 * refreshCachedInternal on VitaBridgeNotificationBuilder's refreshScope, as
 * backgroundRefreshLauncher does, and returns Unit. Every other classId packs Int arguments into a
 * short byte array.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.hi

class VitaBridgeNotificationBuilderExternalSyntheticLambda5(private val classId: Byte) :
    Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (classId.toInt()) {
            0 -> {
                    // Each cast throws ClassCastException when its argument has another type.
                    val context = p1 as Context
                    val date = p2 as LocalDate
                    val value = p3 as Int
                    VitaBridgeNotificationBuilder.refreshScope.launch {
                        VitaBridgeNotificationBuilder.refreshCachedInternal(context, date, value)
                    }
                    Unit
                }
            1 -> {
                    p2 as Int
                    p3 as Int
                    // Only the low 8 bits of p1 are kept, so 300 becomes 44.
                    val byteArray = byteArrayOf(((p1 as Int) and 255).toByte())
                    byteArray
                }
            else -> {
                    p1 as Int
                    byteArrayOf(((p2 as Int).hi()).toByte(), ((p2 and 255)).toByte(), ((p3 as Int) and 255).toByte())
                }
        }
    }
}
