/*
 * Tracks whether the notification listener is bound and asks the system to rebind it, and decides
 * whether a posted notification counts as important. All state is shared through the companion
 * object. The connection flag and atomic timestamps are read by requestRebindIfNeeded, which
 * checks permission, current binding and a cooldown, in that order, before calling
 * NotificationListenerService.requestRebind. A delayed rebind Runnable can be held and later
 * removed from the main-thread Handler. isImportantNotification checks, in turn, the ranking
 * importance, the channel importance and the legacy priority, and the first one that gives a
 * usable value decides the result.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import nodomain.freeyourgadget.gadgetbridge.externalevents.NotificationListener
import org.slf4j.LoggerFactory

abstract class VitaBridgeNotificationWatchdog {
    class NotificationDeduplicator {
        /**
         * Equality and hash cover both fields, so one fingerprint seen at two different times
         * gives two distinct entries.
         */
        class KeyHistory internal constructor(val fingerprint: String, val whenMs: Long) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is KeyHistory) return false
                return whenMs == other.whenMs && fingerprint == other.fingerprint
            }

            override fun hashCode(): Int = whenMs.hashCode() * 31 + fingerprint.hashCode()

            override fun toString(): String = "KeyHistory(whenMs=$whenMs, fingerprint=$fingerprint)"
        }

        class SourceHistory {
            /**
             * Starts at Long.MIN_VALUE, which is below any real timestamp.
             */
            var lastWhen: Long = Long.MIN_VALUE
            val recentFingerprints: ArrayDeque<String> = ArrayDeque()

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is SourceHistory) return false
                return lastWhen == other.lastWhen && recentFingerprints.toList() == other.recentFingerprints.toList()
            }

            override fun hashCode(): Int = lastWhen.hashCode() * 31 + recentFingerprints.toList().hashCode()

            override fun toString(): String =
                "SourceHistory(lastWhen=$lastWhen, recentFingerprints=$recentFingerprints)"
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VitaBridgeNotificationWatchdog::class.java)

        /**
         * listenerBinding is a read-only view of this same flow, and isListenerConnected reads its
         * current value. While it is true, non-forced rebind requests are skipped.
         */
        val listenerConnected = MutableStateFlow(false)
        val listenerBinding: StateFlow<Boolean> = listenerConnected.asStateFlow()

        /**
         * Epoch milliseconds. A value of 0 means the event has not happened yet, so the cooldown
         * check ignores a lastRebindRequestAtMs of 0.
         */
        val lastConnectedAtMs = AtomicLong(0L)
        val lastDisconnectedAtMs = AtomicLong(0L)
        val lastRebindRequestAtMs = AtomicLong(0L)

        val DOMESTIC_PHONE_CALL_APPS: Set<String> = setOf(
            "com.hihonor.contacts",
            "com.hihonor.incallui",
            "com.huawei.contacts",
            "com.huawei.incallui",
            "com.oplus.dialer",
            "com.coloros.dialer",
            "com.vivo.dialer",
            "com.miui.voip",
            "com.samsung.android.dialer",
        )

        val DOMESTIC_VOIP_USE_TITLE_APPS: Set<String> = setOf(
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.tencent.tim",
            "com.tencent.wework",
            "com.alibaba.android.rimet",
            "com.ss.android.lark",
        )

        val DOMESTIC_SMS_APPS: Set<String> = setOf(
            "com.hihonor.mms",
            "com.huawei.mms",
            "com.oplus.mms",
            "com.coloros.mms",
            "com.oneplus.mms",
            "com.vivo.mms",
            "com.samsung.android.messaging",
        )

        var pendingDisconnectRebind: Runnable? = null

        /**
         * Lazy, so the Handler is created on first use. It is always bound to the main looper,
         * whichever thread touches it first.
         */
        val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        fun isListenerConnected(): Boolean = listenerConnected.value

        fun hasNotificationListenerPermission(context: Context): Boolean {
            // Any Throwable here is treated as no permission, so requestRebindIfNeeded then
            // returns false.
            return try {
                val enabled =
                    NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
                enabled
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Returns true only when a rebind request was actually sent. A forced call skips only the
         * connected check and the cooldown; it still needs permission.
         */
        fun requestRebindIfNeeded(
            context: Context,
            reason: String,
            force: Boolean = false,
        ): Boolean {
            // The time is captured once, so the cooldown comparison and the stored timestamp use
            // the same instant.
            val now = System.currentTimeMillis()
            val app = context.applicationContext
            if (!hasNotificationListenerPermission(app)) {
                return false
            }
            if (!force && isListenerConnected()) {
                return false
            }
            // Example: with last=100_000 and now=110_000, the gap of 10_000 is under 15_000, so
            // the call is skipped. At now=115_000 the gap equals 15_000, which is not less, so the
            // call goes ahead.
            val last = lastRebindRequestAtMs.get()
            // Non-forced rebinds are rate limited to one per 15 seconds
            if (!force && last > 0L && now - last < 15_000L) {
                LOG.debug("Skipping NotificationListener rebind ({}): within cooldown", reason)
                return false
            }
            if (!lastRebindRequestAtMs.compareAndSet(last, now) && !force) {
                return false
            }
            if (force) {
                lastRebindRequestAtMs.set(now)
            }
            // The timestamp is already advanced at this point, so a failed request still starts
            // the 15-second cooldown. Exceptions are logged and reported as false.
            return try {
                NotificationListenerService.requestRebind(
                    ComponentName(app, NotificationListener::class.java),
                )
                LOG.info(
                    "Requested NotificationListener rebind (reason={}, force={})",
                    reason,
                    force,
                )
                true
            } catch (t: Exception) {
                LOG.warn("NotificationListener requestRebind failed (reason={}): {}", reason, t.message)
                false
            }
        }

        /**
         * Does nothing to the handler when no Runnable is held. Errors from removeCallbacks are
         * swallowed, and the reference is cleared in every case.
         */
        fun cancelPendingDisconnectRebind() {
            pendingDisconnectRebind?.let {
                try {
                    mainHandler.removeCallbacks(it)
                } catch (_: Throwable) {}
            }
            pendingDisconnectRebind = null
        }

        // Ranking importance first, then the channel importance, then the legacy priority
        fun isImportantNotification(
            n: StatusBarNotification,
            rankingMap: NotificationListenerService.RankingMap?,
            getNotificationChannelsLambda: (packageName: String, user: UserHandle) -> List<NotificationChannel>?
        ): Boolean {
            val notification = n.notification

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && rankingMap != null) {
                val ranking = NotificationListenerService.Ranking()
                // getRanking fills ranking and returns false when the key is missing. In that
                // case, or when the importance is IMPORTANCE_UNSPECIFIED, the decision falls
                // through to the channel check. Example: IMPORTANCE_LOW (2) is below
                // IMPORTANCE_DEFAULT (3), so the result is false.
                if (rankingMap.getRanking(n.key, ranking)) {
                    if (ranking.importance != NotificationManager.IMPORTANCE_UNSPECIFIED) {
                        return ranking.importance >= NotificationManager.IMPORTANCE_DEFAULT
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification.channelId != null) {
                val channelId = notification.channelId
                try {
                    // The channel list comes from the caller's lambda. A null list or no matching
                    // id falls through to priority. A SecurityException is logged and also falls
                    // through, while other exceptions propagate.
                    val channel = getNotificationChannelsLambda(n.packageName, n.user)
                        ?.firstOrNull { it.id == channelId }
                    if (channel != null) {
                        return channel.importance >= NotificationManager.IMPORTANCE_DEFAULT
                    }
                } catch (e: SecurityException) {
                    LOG.warn("Can't call getNotificationChannels for {} user={}", n.packageName, n.user)
                }
            }

            // This is the last resort, on pre-O devices or when neither ranking nor channel gave a
            // value. PRIORITY_DEFAULT is 0, so PRIORITY_LOW (-1) and PRIORITY_MIN (-2) are not
            // important.
            return notification.priority >= Notification.PRIORITY_DEFAULT
        }
    }
}
