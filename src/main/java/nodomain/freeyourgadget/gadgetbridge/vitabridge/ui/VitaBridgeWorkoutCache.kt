/*
 * Caches the result of assembling one week's workouts, so repeated loads for the same week, zone
 * and locale share one result. load registers the broadcast receiver once, builds the key, and
 * either returns a fresh snapshot, joins a running load, or starts a shared async load that stores
 * its result. invalidate cancels running loads, empties the snapshots and bumps the counter that
 * both snapshot freshness and the public invalidations flow read.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.util.LruCache

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssembledWorkoutsResult

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * In-memory cache for assembled workouts.
 * Keyed on Monday-of-week + device timezone + app locale. Invalidated whenever a new-data or
 * HealthConnect workout-sync broadcast arrives (via a LocalBroadcastManager receiver); cached
 * snapshots also expire after 30 seconds. Concurrent [load] callers for the same key share one
 * in-flight load ([inFlight]).
 */
object VitaBridgeWorkoutCache {
    private val log: Logger = LoggerFactory.getLogger(VitaBridgeWorkoutCache::class.java)

    /**
     * SupervisorJob keeps one failed load from cancelling other loads in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal data class Key(val monday: LocalDate, val zone: ZoneId, val localeTag: String)

    private data class Snapshot(
        val result: AssembledWorkoutsResult,
        val loadedAtMs: Long,
        val generation: Long
    ) {
        // Both checks must pass. Suppose a load starts at generation 3 and an invalidation moves
        // the counter to 4. If that load still completes and stores its snapshot, the snapshot is
        // stale even when it is only a second old.
        fun isFresh(): Boolean =
            generation == invalidation.value &&
            SystemClock.elapsedRealtime() - loadedAtMs < 30_000L
    }

    /**
     * Holds at most four keys; adding a fifth evicts the least recently used one.
     */
    private val snapshots = LruCache<Key, Snapshot>(4)
    private val inFlight = mutableMapOf<Key, Deferred<AssembledWorkoutsResult>>()

    private val invalidation = MutableStateFlow(0L)

    /** Incremented whenever the cache is invalidated. */
    val invalidations: StateFlow<Long> = invalidation.asStateFlow()

    /**
     * Receiver for new-data and HealthConnect workout-sync broadcasts; registered on first [load].
     */
    internal var receiverRegistered = false
    internal val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            log.debug("GB broadcast received ({}) - invalidating workout cache", intent.action)
            invalidate()
        }
    }

    /** Clear all cached data, abandon in-flight loads, and signal all subscribers to reload. */
    internal fun invalidate() {
        // The values are copied before cancelling, so completion handlers that remove entries
        // cannot change the map while it is being iterated.
        inFlight.values.toList().forEach { it.cancel() }
        inFlight.clear()
        snapshots.evictAll()
        // Collectors of invalidations see the new value and can reload; snapshots stored under the
        // old value fail isFresh.
        invalidation.value = invalidation.value + 1L
    }

    internal fun key(date: LocalDate, context: Context): Key {
        // Every day maps back to its week's Monday (a Sunday goes back six days, a Monday stays),
        // so all days of a week share one key.
        val monday = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return Key(monday, ZoneId.systemDefault(), VitaBridgeTodaySnapshotLoader.effectiveLocaleTag(context))
    }

    /** Loads the current week ahead of time, so the Workouts tab opens on a ready result. */
    suspend fun prewarm(context: Context) {
        try {
            load(context, LocalDate.now())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.debug("Workout prewarm failed", e)
        }
    }

    internal suspend fun load(context: Context, date: LocalDate): AssembledWorkoutsResult {
        val appContext = context.applicationContext ?: context
        // The receiver is registered against the application context, once per process, so it is
        // not tied to the calling activity.
        if (!receiverRegistered) {
            val filter = IntentFilter("nodomain.freeyourgadget.gadgetbridge.action.new_data")
            filter.addAction("nodomain.freeyourgadget.gadgetbridge.healthconnect.action.workout_sync_state_changed")
            LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter)
            receiverRegistered = true
        }
        val localizedContext = VitaBridgeTodaySnapshotLoader.localizedAppContext(context)
        val key = key(date, context)
        // A stale or missing entry falls through; the new load will overwrite it.
        snapshots.get(key)?.takeIf { it.isFresh() }?.let { return it.result }
        var deferred = inFlight[key]
        if (deferred == null) {
            val created = scope.async {
                // The generation is read when the load starts, not when it finishes, so an
                // invalidation during the load marks its result stale.
                val generation = invalidation.value
                val result = VitaBridgeTodaySnapshotLoader.assembleWorkouts(localizedContext, key.monday)
                snapshots.put(key, Snapshot(result, SystemClock.elapsedRealtime(), generation))
                result
            }
            deferred = created
            inFlight[key] = created
            // Drop the entry once finished, unless it has already been replaced by a newer load.
            created.invokeOnCompletion { if (inFlight[key] === created) inFlight.remove(key) }
        }
        // If invalidate cancels this load, the await throws a cancellation exception to every
        // caller sharing it.
        return deferred.await()
    }
}
