/*
 * Keeps the devices' clocks right: when the phone's time or time zone changes, and at the next
 * daylight-saving change (or a day later when none comes sooner), it sends the time to the
 * connected devices, as long as time sync is on (`datetime_synconconnect`).
 */
package nodomain.freeyourgadget.gadgetbridge.externalevents

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import nodomain.freeyourgadget.gadgetbridge.GBApplication

class TimeChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!GBApplication.getPrefs().getBoolean("datetime_synconconnect", true)) return
        GBApplication.deviceService().onSetTime()
        scheduleNextDstChangeOrPeriodicSync(context)
    }

    companion object {
        const val ACTION_DST_CHANGED_OR_PERIODIC_SYNC = "nodomain.freeyourgadget.gadgetbridge.DST_CHANGED_OR_PERIODIC_SYNC"

        @JvmStatic
        fun scheduleNextDstChangeOrPeriodicSync(context: Context) {
            val now = Instant.now()
            val dayLater = now.plus(Duration.ofDays(1))
            val dstChange = ZoneId.systemDefault().rules.nextTransition(now)?.instant
            val at = if (dstChange != null && dstChange.isBefore(dayLater)) dstChange else dayLater
            val intent = Intent(context, TimeChangeReceiver::class.java).setAction(ACTION_DST_CHANGED_OR_PERIODIC_SYNC)
            val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            context.getSystemService(AlarmManager::class.java)?.set(AlarmManager.RTC, at.toEpochMilli(), pending)
        }
    }
}
