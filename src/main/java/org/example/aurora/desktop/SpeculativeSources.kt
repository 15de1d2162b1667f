/*
 * Keeps speculative leases alive for at most two torrent-backed source choices while the final
 * choice is still open. update recomputes the plan from the quality groups, discards leases that
 * fell out of it and creates missing ones through leaseFactory. choose hands back the lease
 * matching the first choice and discards the rest. close, which the expiry timer also calls,
 * discards everything. Once choose or close has run, the shared closed flag makes every later call
 * return at once.
 */
package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.example.aurora.player.QualitySources
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.ResolvedSource

/** Holds speculative leases for the planned source choices until one is chosen, it is closed, or its lifetime ends. */
class SpeculativeSources(
    private val cache: Path,
    private val leaseFactory: (SourceChoice, Path, CoroutineScope) -> SpeculativeLease =
        { choice, root, scope -> SpeculativeLease(choice, root, scope) },
    private val lifetimeMs: Long = 20_000,
) : AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val entries = LinkedHashMap<String, SpeculativeLease>()
    private var closed = false
    // Calls close once lifetimeMs has passed; choose and close cancel this job.
    private val expiry = scope.launch {
        delay(lifetimeMs)
        close()
    }

    @Synchronized fun update(groups: List<QualitySources>) {
        if (closed) return
        Files.createDirectories(cache)
        // With under 512 MiB usable (512 shl 20 bytes), the whole object closes, so later updates
        // do nothing.
        if (cache.toFile().usableSpace < 512L shl 20) { close(); return }
        val wanted = speculativePlan(groups)
        val desired = wanted.mapNotNull(::speculativeKey).toSet()
        // filterNot copies the keys first, so removing from entries inside forEach is allowed.
        entries.keys.filterNot(desired::contains).forEach { entries.remove(it)?.discard() }
        wanted.forEach { choice ->
            val key = speculativeKey(choice)!!
            if (key !in entries) entries[key] = leaseFactory(choice, cache, scope)
        }
    }

    @Synchronized fun choose(choices: List<SourceChoice>): SpeculativeLease? {
        if (closed) return null; closed = true; expiry.cancel()
        // Only the first choice is looked up; a non-torrent first choice or an unplanned key gives
        // a null lease.
        val chosen = choices.firstOrNull()?.let(::speculativeKey)?.let(entries::get)
        val lease = chosen?.take()
        entries.values.forEach { it.discard() }; entries.clear()
        return lease
    }

    @Synchronized override fun close() {
        if (closed) return; closed = true; expiry.cancel()
        entries.values.forEach { it.discard() }; entries.clear()
    }
}

fun speculativeSourcesEnabled(): Boolean = java.lang.Boolean.getBoolean("aurora.candidate.prefetch")

fun speculativeKey(choice: SourceChoice): String? =
    (choice.source as? ResolvedSource.Torrent)?.request?.let { "${it.hash}:${it.fileIndex}" }

fun speculativeDiscovery(cache: Path, choice: SourceChoice): Path =
    cache.resolve("candidate-discovery").resolve(speculativeKey(choice)!!.replace(':', '-'))

/**
 * Takes each group's first torrent candidate, preferring proven ones, then orders those proven
 * first, drops duplicate keys and keeps two. Example: three groups where only the third group's
 * candidate is proven give a plan of third, then first.
 */
fun speculativePlan(groups: List<QualitySources>): List<SourceChoice> =
    groups.mapNotNull { group -> group.candidates.filter { speculativeKey(it) != null }
        .sortedByDescending { it.proven }.firstOrNull() }
        .sortedByDescending { it.proven }
        .distinctBy(::speculativeKey)
        .take(2)
