/*
 * Turns periodic player samples into rebuffering events. After playback first starts, a buffering
 * run opens a stall that warns once after five seconds. When the stall ends, it is counted if it
 * lasted at least one second. seek clears any open stall and ignores samples for fifteen seconds.
 */
package org.example.aurora.player

import kotlin.ranges.coerceAtLeast

class PlaybackBufferHealth {
    data class Event(val reason: String, val stallMs: Long, val count: Int, val totalMs: Long)
    private var started = false
    private var since: Long? = null
    private var warned = false
    private var ignoreUntil = 0L
    private var count = 0
    private var total = 0L

    fun seek(now: Long) { since = null; warned = false; ignoreUntil = now + 15_000 }

    fun sample(now: Long, active: Boolean, playing: Boolean, buffering: Boolean): Event? {
        // Inactive or post-seek samples discard an open stall, so that time never reaches the
        // totals.
        if (!active || now < ignoreUntil) { since = null; warned = false; return null }
        if (playing) started = true
        if (!started) return null
        if (buffering) {
            if (since == null) { since = now; warned = false }
            val elapsed = (now - checkNotNull(since)).coerceAtLeast(0)
            if (!warned && elapsed >= 5_000) {
                warned = true
                // count + 1 and total + elapsed only preview the totals, which are stored once the
                // stall ends.
                return Event("rebuffering", elapsed, count + 1, total + elapsed)
            }
            return null
        }
        if (!playing && since == null) return null
        val elapsed = (now - (since ?: return null)).coerceAtLeast(0)
        since = null
        warned = false
        // Stalls shorter than one second are closed without counting.
        if (elapsed < 1_000) return null
        count += 1
        total += elapsed
        return Event("rebuffer_recovered", elapsed, count, total)
    }
}
