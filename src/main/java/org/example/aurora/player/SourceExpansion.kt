/*
 * Gathers source rows from every provider through loadSourceBatches, deduplicates each snapshot by
 * key and publishes it with the miss count and an exhausted flag. Providers whose load reported
 * zero misses then supply up to twelve distinct expansion queries, run two at a time within
 * per-request and overall time limits. New keys are added until 300 rows, and a closing publish
 * marks the list exhausted.
 */
package org.example.aurora.player

import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun <P, Q, R> loadExpandedSourceBatches(
    providers: List<P>,
    load: suspend (P) -> Pair<List<R>, Int>,
    expansions: (P) -> List<Q>,
    expand: suspend (Q) -> List<R>,
    key: (R) -> String,
    budgetMs: Long = 6000L,
    requestMs: Long = 2000L,
    onInitialComplete: () -> Unit = {},
    merge: (R, R) -> R = { first, _ -> first },
    publish: suspend (List<R>, Int, Boolean) -> Unit
) {
    // Only providers whose load reported zero misses are kept here, and only they contribute
    // expansion queries.
    val initialSources = Collections.synchronizedSet(LinkedHashSet<P>())
    val merged = LinkedHashMap<String, R>()
    var remaining = 0
    loadSourceBatches(providers, { provider ->
        load(provider).also { (_, misses) ->
            if (misses == 0) initialSources.add(provider)
        }
    }) { rows, misses, allKnown ->
        // Rebuild the merged rows from the latest batch before republishing.
        merged.clear()
        rows.forEach { row ->
            val rowKey = key(row)
            // Rows sharing a key within one batch are combined with merge. The default keeps the
            // row seen first.
            merged[rowKey] = merged[rowKey]?.let { existing -> merge(existing, row) } ?: row
        }
        remaining = misses
        if (allKnown) onInitialComplete()
        // Exhausted only when the initial pass is complete and no zero-miss provider has
        // expansions, since otherwise the expansion phase will publish again.
        val exhausted = allKnown && providers.filter { it in initialSources }
            .all { expansions(it).isEmpty() }
        publish(merged.values.toList(), remaining, exhausted)
    }
    val queries = providers.filter { it in initialSources }
        .flatMap { expansions(it) }
        .distinct()
        .take(12)
    // With no queries, the last snapshot from the batch callback is the final publish.
    if (queries.isEmpty()) return
    withTimeoutOrNull(budgetMs) {
        coroutineScope {
            val guard = Semaphore(2)
            val results = Channel<List<R>>(Channel.UNLIMITED)
            try {
                queries.forEach { query ->
                    launch {
                        val rows = guard.withPermit {
                            try {
                                // A request timeout yields null, which becomes no rows.
                                // Cancellation is rethrown so the overall budget can still stop
                                // the work.
                                withTimeoutOrNull(requestMs) { expand(query) }.orEmpty()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                // A failed expansion query contributes no rows.
                                emptyList()
                            }
                        }
                        results.send(rows)
                    }
                }
                // Each launched query sends exactly one list, so this receives one result per
                // query.
                repeat(queries.size) {
                    val rows = results.receive()
                    val before = merged.size
                    rows.forEach { row ->
                        if (merged.size < 300) {
                            // putIfAbsent keeps rows from the initial pass unchanged, and nothing
                            // is added once 300 keys exist.
                            merged.putIfAbsent(key(row), row)
                        }
                    }
                    if (merged.size != before) {
                        publish(merged.values.toList(), remaining, false)
                    }
                }
            } finally {
                // Closes the channel when the budget expires or an error occurs.
                results.cancel()
            }
        }
    }
    // Budget expiry still reaches the final publish, but cancellation of the caller throws here
    // instead.
    currentCoroutineContext().ensureActive()
    publish(merged.values.toList(), remaining, true)
}

/**
 * Torrent and direct keys include the audio language, so one stream in two languages stays as two
 * rows. The hash is lowercased so case differences share a key.
 */
internal fun sourceDiscoveryKey(choice: SourceChoice): String = when (val source = choice.source) {
    is ResolvedSource.Torrent -> {
        "torrent:${source.request.hash.lowercase()}:${source.request.fileIndex}:${choice.audioLanguage}"
    }
    is ResolvedSource.Direct -> "direct:${source.url}:${choice.audioLanguage}"
    is ResolvedSource.External -> "external:${source.url}"
    ResolvedSource.Unsupported -> "unsupported:${choice.addon.url}:${choice.stream}"
}
