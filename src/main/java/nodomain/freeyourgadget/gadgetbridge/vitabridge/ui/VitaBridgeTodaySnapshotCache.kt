/*
 * Defines the shapes used by a TODAY snapshot cache: keys made of a day plus a fingerprint, stored
 * values with their load time, and returned entries with a freshness flag.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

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
    val entries = HashMap<CacheKey, Stored<TodaySnapshot>>()
    val inFlight = HashMap<CacheKey, Deferred<TodaySnapshot?>>()

    /** A past day's entry stays fresh; today's for one minute, as new samples keep arriving. */
    private fun isFresh(day: LocalDate, loadedAtMs: Long): Boolean =
        day < LocalDate.now() || System.currentTimeMillis() - loadedAtMs < 60_000L

    fun peek(fingerprint: String, day: LocalDate): Entry<TodaySnapshot>? = synchronized(lock) {
        entries[CacheKey(day, fingerprint)]?.let { Entry(it.value, it.loadedAtMs, isFresh(day, it.loadedAtMs)) }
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
            if (!refresh && stored != null && isFresh(day, stored.loadedAtMs)) return stored.value
            inFlight[key]?.takeIf { !refresh } ?: run {
                val startGeneration = generation
                scope.async { load() }.also { job ->
                    inFlight[key] = job
                    job.invokeOnCompletion { error ->
                        synchronized(lock) {
                            if (inFlight[key] === job) inFlight.remove(key)
                            if (error == null && generation == startGeneration) {
                                entries[key] = Stored(job.getCompleted(), System.currentTimeMillis())
                            }
                        }
                    }
                }
            }
        }
        return deferred.await()
    }
}
