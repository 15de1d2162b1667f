/*
 * Ranks source choices into per-quality groups. It calls qualitySources repeatedly on the choices
 * not yet ranked and appends each round's candidates in order. Proven identities are passed only
 * in the first round.
 */
package org.example.aurora.player

fun preferSourcesWithinStorage(choices: List<SourceChoice>, availableBytes: Long): List<SourceChoice> = choices
fun deviceQualitySources(choices: List<SourceChoice>, original: String?, availableBytes: Long, proven: Map<String, List<ProvenIdentity>> = emptyMap()): List<QualitySources> {
    val remaining = choices.toMutableList(); val ranked = mutableListOf<SourceChoice>()
    while (remaining.isNotEmpty()) {
        val batch = qualitySources(remaining, original, if (ranked.isEmpty()) proven else emptyMap()).flatMap { it.candidates }
        // An empty round ends the loop, so choices that qualitySources never returns cannot keep
        // it spinning.
        if (batch.isEmpty()) break
        ranked += batch
        // Drop choices already ranked: same torrent hash and file (an unknown file index matches any), or the same source otherwise
        remaining.removeAll { current -> batch.any {
            val a = current.source as? ResolvedSource.Torrent; val b = it.source as? ResolvedSource.Torrent
            if (a != null && b != null) a.request.hash.equals(b.request.hash, true) && (a.request.fileIndex == b.request.fileIndex || a.request.fileIndex == null || b.request.fileIndex == null) else current.source == it.source
        } }
    }
    // Groups follow SourceQuality declaration order, keep at most nine entries each in ranked
    // order, and are omitted when empty.
    return SourceQuality.entries.mapNotNull { quality -> preferSourcesWithinStorage(ranked.filter { sourceQuality(it.stream) == quality }, availableBytes).take(9).takeIf { it.isNotEmpty() }?.let { QualitySources(quality, it) } }
}
