@file:JvmName("SpeculativeSourcesKt")

package org.example.aurora.desktop

import java.nio.file.Path
import org.example.aurora.player.QualitySources
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice

fun speculativeSourcesEnabled(): Boolean = java.lang.Boolean.getBoolean("aurora.candidate.prefetch")

/**
 * Only torrent sources get a key, "hash:fileIndex". Any other source gives null and is never
 * planned.
 */
fun speculativeKey(choice: SourceChoice): String? =
    (choice.source as? ResolvedSource.Torrent)?.request?.let { "${it.hash}:${it.fileIndex}" }

fun speculativeDiscovery(cache: Path, choice: SourceChoice): Path =
    cache.resolve("candidate-discovery").resolve(speculativeKey(choice)!!.replace(':', '-'))

/**
 * Picks one keyed candidate per group, proven ones first. Across groups, proven picks come first,
 * duplicate keys are dropped, and at most two are kept.
 */
fun speculativePlan(groups: List<QualitySources>): List<SourceChoice> =
    groups.mapNotNull { group -> group.candidates.filter { speculativeKey(it) != null }
        .sortedByDescending { it.proven }.firstOrNull() }
        .sortedByDescending { it.proven }
        .distinctBy(::speculativeKey)
        .take(2)
