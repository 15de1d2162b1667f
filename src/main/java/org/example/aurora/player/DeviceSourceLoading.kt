/*
 * Launches one child coroutine per provider and, after each load finishes, publishes a cumulative
 * snapshot of items and failure counts, in completion order.
 */
package org.example.aurora.player

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun <T, R> loadSourceBatches(
    providers: List<T>,
    load: suspend (T) -> Pair<List<R>, Int>,
    publish: suspend (items: List<R>, failed: Int, complete: Boolean) -> Unit,
) = coroutineScope {
    val completed = Channel<Pair<Int, Pair<List<R>, Int>>>(Channel.UNLIMITED)
    val loaded = arrayOfNulls<Pair<List<R>, Int>>(providers.size)
    try {
        providers.forEachIndexed { index, provider ->
            launch { completed.send(index to load(provider)) }
        }
        // With no providers the loop below never runs, so this single call reports completion.
        if (providers.isEmpty()) publish(emptyList(), 0, true)
        repeat(providers.size) { receivedAtStep ->
            val (index, source) = completed.receive()
            // Slotting by index keeps items in provider order: if provider 2 finishes before
            // provider 0, the next snapshot still lists provider 0's items first.
            loaded[index] = source
            publish(
                loaded.filterNotNull().flatMap { it.first },
                loaded.filterNotNull().sumOf { it.second },
                receivedAtStep == providers.lastIndex,
            )
        }
    } finally {
        completed.cancel()
    }
}
