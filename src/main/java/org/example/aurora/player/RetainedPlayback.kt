/*
 * Keeps at most one idle value under a string key so that a later take with the same key can reuse
 * it. The slot is read and changed only under one lock, and dispose is called after that lock is
 * released. newPlayback, clear and stop each bump a generation counter, so put refuses any value
 * tied to an epoch read before the bump. Nothing is kept before start is called or after stop.
 */
package org.example.aurora.player

/**
 * Holds at most one idle value under a key for up to [ttlMs], tied to the current
 * generation; values that are replaced, stale or outdated are handed to [dispose].
 */
internal class RetainedPlayback<T>(
    private val dispose: (T) -> Unit,
    private val defer: (() -> Unit) -> Unit,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val ttlMs: Long = 15 * 60 * 1_000L,
) {
    private val lock = Any()
    private var enabled = false
    private var generation = 0L
    private var idle: Entry<T>? = null

    data class Claim<T>(val generation: Long, val value: T?)

    private data class Entry<T>(
        val key: String,
        val value: T,
        val at: Long,
    )

    fun start() =
        synchronized(lock) {
            enabled = true
        }

    fun contains(key: String) =
        synchronized(lock) {
            // Age is checked against a closed range, so an entry aged exactly ttlMs still matches,
            // while a negative age from a lower clock reading counts as stale.
            enabled && idle?.let { it.key == key && now() - it.at in 0..ttlMs } == true
        }

    fun take(key: String?): Claim<T> {
        val (epoch, old, usable) =
            synchronized(lock) {
                val current = idle
                idle = null
                Triple(
                    generation,
                    current,
                    enabled && current != null && current.key == key && now() - current.at in 0..ttlMs,
                )
            }
        // take always empties the slot; a present entry that cannot be used is disposed here on
        // the calling thread rather than deferred.
        if (old != null && !usable) dispose(old.value)
        return Claim(epoch, old?.takeIf { usable }?.value)
    }

    fun put(
        key: String,
        epoch: Long,
        value: T,
    ) {
        val replaced =
            synchronized(lock) {
                // When the store is disabled or the epoch is outdated, the offered value is
                // rejected and then disposed as if it had been replaced.
                if (!enabled || epoch != generation) {
                    value
                } else {
                    val old = idle
                    idle = Entry(key, value, now())
                    old?.value
                }
            }
        if (replaced != null) dispose(replaced)
    }

    fun clear() = clear(disable = false)

    fun stop() = clear(disable = true)

    fun discard(
        key: String,
        epoch: Long,
    ) {
        val old =
            synchronized(lock) {
                val current = idle
                if (current == null || generation != epoch || current.key != key) {
                    null
                } else {
                    idle = null
                    current
                }
            } ?: return
        defer { dispose(old.value) }
    }

    fun newPlayback(): Long {
        val (epoch, old) =
            synchronized(lock) {
                // After this bump, put calls carrying an earlier epoch are rejected.
                generation += 1
                val current = idle
                idle = null
                generation to current
            }
        old?.let { entry -> defer { dispose(entry.value) } }
        return epoch
    }

    private fun clear(disable: Boolean) {
        val old =
            synchronized(lock) {
                if (disable) enabled = false
                generation += 1
                idle.also { idle = null }
            } ?: return
        defer { dispose(old.value) }
    }

    fun expire() {
        val old =
            synchronized(lock) {
                // Only an entry whose age falls outside the range is removed.
                idle?.takeIf { now() - it.at !in 0..ttlMs }?.also { idle = null }
            } ?: return
        dispose(old.value)
    }
}
