/*
 * Turns cumulative byte counts sampled over time into bytes per second across a window of about
 * five seconds. Every call updates the shared window.
 */
package org.example.aurora.downloads

import kotlin.collections.ArrayDeque
import kotlin.ranges.coerceAtLeast

/** Rolling five-second byte velocity. */
internal class DownloadSpeed {
    private val samples = ArrayDeque<Pair<Long, Long>>()

    fun sample(nowMs: Long, bytes: Long): Long {
        // A clock or byte count going backwards restarts the window.
        samples.lastOrNull()?.let { previous -> if (nowMs < previous.first || bytes < previous.second) samples.clear() }
        samples.addLast(nowMs to bytes)
        while (samples.size > 1 && nowMs - samples.first().first > 5_000L) samples.removeFirst()
        val first = samples.first()
        val elapsed = nowMs - first.first
        // A lone sample gives 0; e.g. (0 ms, 0) then (2000 ms, 1,000,000) gives 500,000.
        return if (elapsed <= 0L) 0L else ((bytes - first.second).coerceAtLeast(0L) * 1000.0 / elapsed).toLong()
    }
}
