/*
 * Defines the shapes used by a TODAY snapshot cache: keys made of a day plus a fingerprint, stored
 * values with their load time, and returned entries with a freshness flag.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.LocalDate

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
}
