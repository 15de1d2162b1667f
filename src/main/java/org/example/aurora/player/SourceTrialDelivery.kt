/*
 * Reports a playback trial to a remote service: begin obtains a trial ID through start, and result
 * sends the outcome once through finish. A mutex serializes both calls. start gets at most six
 * attempts, made in rounds of three with a 30 s pause after a failed round, and each remote call
 * is cut off after 4 s.
 */
package org.example.aurora.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Once at least 30 s are buffered, the margin is raised to no less than 1.5. */
fun playbackProofMargin(networkMargin: Double, bufferedMs: Long): Double =
    if (bufferedMs >= 30_000L) maxOf(1.5, networkMargin) else networkMargin

internal class SourceTrialDelivery(
    private val now: () -> Long,
    private val start: suspend () -> String?,
    private val finish: suspend (String, String, Long, Double, Long) -> Boolean,
) {
    private val mutex = Mutex()
    private var id: String? = null
    private var acknowledgedAt = 0L
    private var startAttempts = 0
    private var retryStartAt = 0L
    private var finished = false

    suspend fun begin() = mutex.withLock { ensureId() }

    private suspend fun ensureId() {
        if (id != null || startAttempts >= 6 || now() < retryStartAt) return
        val delays = listOf(1000L, 3000L)
        repeat(3) { attempt ->
            startAttempts++
            safely(start)?.let {
                id = it
                acknowledgedAt = now()
                return
            }
            delays.getOrNull(attempt)?.let { delay(it) }
        }
        retryStartAt = now() + 30_000
    }

    suspend fun result(
        outcome: String,
        played: Long,
        margin: Double,
        startMs: Long,
    ) = mutex.withLock {
        if (finished) return@withLock true
        ensureId()
        val trial = id ?: return@withLock false
        // Observed time is capped by how long the trial ID has existed, so 200 s played against an
        // ID acknowledged 90 s ago counts as 90 s, too little for a stable outcome.
        val observed = minOf(played, (now() - acknowledgedAt).coerceAtLeast(0))
        if (outcome == "stable" && observed < 120_000) return@withLock false
        repeat(3) { attempt ->
            val ok = safely { finish(trial, outcome, observed, margin, startMs) }
            if (ok == true) {
                finished = true
                return@withLock true
            }
            listOf(1000L, 3000L).getOrNull(attempt)?.let { delay(it) }
        }
        false
    }

    private suspend fun <T> safely(block: suspend () -> T): T? = try {
        withTimeout(4_000) { block() }
    } catch (e: CancellationException) {
        // Only the 4 s timeout becomes null; any other cancellation still propagates.
        if (e is TimeoutCancellationException) null else throw e
    } catch (e: Exception) {
        null
    }
}
