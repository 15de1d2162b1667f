/*
 * Defines one racing lane that pulls candidates from deques shared with other lanes and prepares
 * them one at a time until one succeeds. Preferred lanes take favorites first, and other lanes
 * first wait for the favorites' head start. The discovery lane reads only the queue. Every failed
 * or abandoned candidate is cancelled and released. The lane ends by recording the winner in
 * `selected` or by throwing `exhausted` once it is told to stop accepting or has nothing left to
 * take.
 */
package org.example.aurora.player

import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class DeviceStartupLane<T : StartupCandidate>(
    private val accepting: () -> Boolean,
    private val favorites: ArrayDeque<T>,
    private val queue: ArrayDeque<T>,
    private val fallbackReady: CompletableDeferred<Unit>,
    private val release: suspend (T) -> Unit,
    private val preferredLane: Boolean,
    private val discoveryLane: Boolean
) : StartupCandidate {
    /**
     * Assigned only after a preparation finishes while the coroutine is still active.
     */
    var selected: T? = null
    private var active: T? = null
    private var stopped = false
    /**
     * The `stopped` flag makes the loop throw before it takes another candidate.
     */
    override fun cancel() {
        stopped = true
        active?.cancel()
    }

    override fun hasRecentStartupProgress(): Boolean = active?.hasRecentStartupProgress() == true

    override suspend fun prepareStartup() {
        // Non-preferred lanes give the favorites a head start before taking candidates.
        if (!preferredLane) withTimeoutOrNull(3_000L) { fallbackReady.await() }
        while (true) {
            currentCoroutineContext().ensureActive()
            if (stopped) throw CancellationException()
            if (!accepting()) throw IOException("exhausted")
            val favorite = if (discoveryLane) null else synchronized(favorites) { favorites.pollFirst() }
            // Deques are shared across lanes, so every poll locks the deque.
            val candidate = favorite ?: synchronized(queue) { queue.pollFirst() }
            ?: throw IOException("exhausted")
            active = candidate
            try {
                when {
                    favorite == null && discoveryLane -> prepareDiscoveryStartup(candidate) {
                        // An alternative exists only while lanes are accepting and the queue still
                        // holds candidates.
                        accepting() && synchronized(queue) { queue.isNotEmpty() }
                    }

                    favorite == null -> candidate.prepareStartup()
                    else -> preparePreferredStartup(candidate, 60_000L)
                }
                // Keeps a lane cancelled during preparation from claiming the candidate.
                currentCoroutineContext().ensureActive()
                selected = candidate
                return
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // A failed candidate is dropped and the lane moves on to the next one.
            } finally {
                // Only candidates that lost or failed reach this path; a failed favorite ends the
                // head-start wait for the other lanes.
                if (selected !== candidate) {
                    if (favorite != null) fallbackReady.complete(Unit)
                    candidate.cancel()
                    // Release runs even when the lane was cancelled, and NonCancellable lets it
                    // finish.
                    withContext(NonCancellable) { release(candidate) }
                }
            }
        }
    }
}
