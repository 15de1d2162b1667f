/*
 * Runs offered suspend actions one at a time, in offer order, on a single coroutine launched in
 * the given scope, while callers enqueue without suspending.
 */
package org.example.aurora.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class AudioObservationQueue(
    scope: CoroutineScope,
    capacity: Int = 32,
) {
    private val pending = Channel<suspend () -> Unit>(capacity)

    init {
        scope.launch {
            try {
                for (send in pending) {
                    try {
                        send()
                    } catch (e: Exception) {
                        // A failing send is skipped; only cancellation of the consumer stops the loop.
                        currentCoroutineContext().ensureActive()
                    }
                }
            } finally {
                // Once the consumer stops, cancelling the channel drops any queued actions and
                // makes every later offer return false.
                pending.cancel()
            }
        }
    }

    /**
     * Fails rather than waits when capacity actions are already queued.
     */
    fun offer(send: suspend () -> Unit): Boolean = pending.trySend(send).isSuccess
}
