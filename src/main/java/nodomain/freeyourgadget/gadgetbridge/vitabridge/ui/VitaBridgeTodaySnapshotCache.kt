/*
 * Defines the shapes used by a TODAY snapshot cache: keys made of a day plus a fingerprint, stored
 * values with their load time, and returned entries with a freshness flag.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.applyCachedValue

/**
 * TODAY 快照缓存的键与条目类型。
 */
class VitaBridgeTodaySnapshotCache {
    data class CacheKey(val day: LocalDate, val fingerprint: String)

    /**
     * 命中结果；[isFresh] 标记条目是否新鲜。
     */
    data class Entry<T>(
        val value: T?,
        val loadedAtMs: Long,
        val isFresh: Boolean,
    )

    data class Stored<T>(val value: T?, val loadedAtMs: Long)

    /** Guards [generation], [entries] and [inFlight]. */
    val lock = Any()
    /** Raised by an invalidation; a load that began before it is not stored. */
    var generation = 0L
    val entries = HashMap<CacheKey, Stored<*>>()
    val inFlight = HashMap<CacheKey, Deferred<TodaySnapshot?>>()

    /** The time that entries are stamped and judged fresh with. */
    fun clock(): Long = System.currentTimeMillis()

    /** A past day's entry loaded after that day ended stays fresh; others for one minute, as new samples keep arriving. */
    private fun isFresh(day: LocalDate, loadedAtMs: Long): Boolean =
        (day < LocalDate.now() && loadedAtMs >= day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) ||
            clock() - loadedAtMs < 60_000L

    fun peek(fingerprint: String, day: LocalDate): Entry<TodaySnapshot>? = synchronized(lock) {
        entries[CacheKey(day, fingerprint)]?.let { Entry(it.value as TodaySnapshot?, it.loadedAtMs, isFresh(day, it.loadedAtMs)) }
    }

    /**
     * A fresh entry is returned as it is; otherwise one load per key runs in [scope] and every
     * caller waits for it. [refresh] starts a new load even when an entry or a load exists.
     */
    suspend fun getOrLoad(
        day: LocalDate,
        fingerprint: String,
        scope: CoroutineScope,
        refresh: Boolean,
        load: suspend () -> TodaySnapshot?,
    ): TodaySnapshot? {
        val key = CacheKey(day, fingerprint)
        val deferred = synchronized(lock) {
            val stored = entries[key]
            if (!refresh && stored != null && isFresh(day, stored.loadedAtMs)) return stored.value as TodaySnapshot?
            inFlight[key]?.takeIf { !refresh } ?: run {
                val startGeneration = generation
                scope.async { load.applyCachedValue(this@VitaBridgeTodaySnapshotCache, startGeneration, key) }.also { job ->
                    inFlight[key] = job
                    job.invokeOnCompletion {
                        synchronized(lock) {
                            if (inFlight[key] === job) inFlight.remove(key)
                        }
                    }
                }
            }
        }
        return deferred.await()
    }
}
