/*
 * Tracks the largest consumed count and its time; recent() holds while bytes exist and grew under
 * eight seconds ago.
 */
package org.example.aurora.player

class StartupRaceProgress(private val now: () -> Long) {
    private var bytes = 0L
    private var changedAt = 0L

    @Synchronized
    fun observe(consumed: Long) {
        if (consumed <= bytes) return
        bytes = consumed
        changedAt = now()
    }

    @Synchronized
    fun recent(): Boolean = bytes > 0 && now() - changedAt < 8_000L
}
