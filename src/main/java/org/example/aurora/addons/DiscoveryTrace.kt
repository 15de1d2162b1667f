/*
 * Times suspending discovery steps and reports two events for each one: a running event, then a
 * done, timeout, cancelled or error event. Times are in milliseconds measured from when the trace
 * was created. A DiscoveryTrace must be in the coroutine context for timing to happen:
 * discoveryStep looks it up there and otherwise just runs the block untimed.
 */
package org.example.aurora.addons

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext

/**
 * Coroutine context element that emits timing events for each measured
 * discovery stage. Steps pick it up from the coroutine context via [discoveryStep].
 */
internal class DiscoveryTrace(
    private val emit: (Event) -> Unit,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<DiscoveryTrace>

    data class Event(
        val id: Int,
        val stage: String,
        val label: String,
        val state: String,
        val atMs: Long,
        val durationMs: Long? = null,
        val count: Int? = null,
    )

    private val origin = clock()
    private val sequence = AtomicInteger()

    suspend fun <T> measure(stage: String, label: String, block: suspend () -> T): T {
        /**
         * Each call gets a fresh id, and its running and final events share it so they can be
         * paired.
         */
        val id = sequence.incrementAndGet()
        val start = clock()
        emit(Event(id, stage, label, "running", start - origin))
        return try {
            val result = block()
            // The clock is read twice, so atMs and durationMs may differ slightly; count is set
            // only when the result is a Collection.
            emit(
                Event(
                    id, stage, label, "done", clock() - origin,
                    clock() - start, (result as? Collection<*>)?.size,
                )
            )
            result
        } catch (e: Exception) {
            // TimeoutCancellationException is checked first because it is itself a
            // CancellationException.
            val state = when (e) {
                is TimeoutCancellationException -> "timeout"
                is CancellationException -> "cancelled"
                else -> "error"
            }
            emit(Event(id, stage, label, state, clock() - origin, clock() - start))
            throw e
        }
    }
}

internal suspend fun <T> discoveryStep(
    stage: String,
    label: String,
    block: suspend () -> T,
): T {
    val trace = currentCoroutineContext()[DiscoveryTrace]
    return if (trace != null) trace.measure(stage, label, block) else block()
}
