/*
 * Until the reader completes, fetches engine diagnostics on the IO dispatcher and passes them to
 * the callback merged with the reader's range index, byte count and elapsed time. It then awaits
 * the reader, so a failure the reader threw is rethrown here.
 */
package org.example.aurora.player

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Polls engine diagnostics every 250 ms while the container reader runs.
internal suspend fun reportMetrics(
    reader: Deferred<Unit>,
    onMetrics: (Map<String, Number>) -> Unit,
    containerRange: AtomicInteger,
    containerBytes: AtomicLong,
    containerBegan: Long,
    engine: TorrentEngine,
) {
    while (!reader.isCompleted) {
        val fetchedMetrics = withContext(Dispatchers.IO) {
            engine.requestDiagnostics()
        }
        // Entries on the right win, so these keys replace any same-named diagnostics.
        onMetrics(
            fetchedMetrics!! + mapOf(
                "containerRange" to containerRange.get(),
                "containerBytes" to containerBytes.get(),
                "probeDeliveredBytes" to containerBytes.get(),
                "phaseElapsedMs" to ((System.nanoTime() / 1_000_000) - containerBegan),
            ),
        )
        delay(250)
    }
    reader.await()
}
