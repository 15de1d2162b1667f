/*
 * Groups playable stream choices by the quality tag found in their text and builds a short
 * recommendation list per quality. qualitySources filters each bucket, ranks it (seeders as the
 * last key), dedupes it, then puts proven torrent identities ahead of the rest.
 */
package org.example.aurora.player

import org.example.aurora.addons.Stream

data class QualitySources(
    val quality: SourceQuality,
    val candidates: List<SourceChoice>,
)

/**
 * Returns a quality only when exactly one tag family matches; none or several give null, so "4K
 * 1080p" stays unclassified. The lookarounds reject tags inside words like "x1080p".
 */
fun sourceQuality(stream: Stream): SourceQuality? {
    val text = listOfNotNull(stream.name, stream.title, stream.description).joinToString(" ")
    val matches = listOf(
        SourceQuality.UHD to Regex("""(?i)(?<![a-z0-9])(?:4k|2160p)(?![a-z0-9])"""),
        SourceQuality.FULL_HD to Regex("""(?i)(?<![a-z0-9])1080p(?![a-z0-9])"""),
        SourceQuality.HD to Regex("""(?i)(?<![a-z0-9])720p(?![a-z0-9])"""),
    ).filter { (_, regex) -> regex.containsMatchIn(text) }
    return matches.singleOrNull()?.first
}

/**
 * Takes the first count after the person emoji or "seeders:"/"seeder=" in title and description;
 * no count gives -1, which sorts below any real one.
 */
private fun seeders(stream: Stream): Long =
    Regex("""(?:👤\s*|(?i:seeders?)\s*[:=]\s*)([0-9]+)(?![0-9.,])""")
        .find(listOfNotNull(stream.title, stream.description).joinToString(" "))
        ?.groupValues?.get(1)
        ?.toLongOrNull()
        ?: -1L

/**
 * Bucket order is non-supplemental first, then higher language rank, then more seeders; distinctBy
 * keeps the best-ranked copy of each torrent file or URL.
 */
fun qualitySources(
    choices: List<SourceChoice>,
    originalLanguage: String? = null,
    proven: Map<String, List<ProvenIdentity>> = emptyMap(),
): List<QualitySources> = SourceQuality.entries.mapNotNull { quality ->
    val candidates = choices
        .filter { sourceQuality(it.stream) == quality && (it.source is ResolvedSource.Direct || it.source is ResolvedSource.Torrent) }
        .sortedWith(
            compareBy<SourceChoice> { it.supplemental }
                .thenByDescending { sourceLanguageRank(it.stream, originalLanguage) }
                .thenByDescending { seeders(it.stream) },
        )
        .distinctBy { when (val source = it.source) { is ResolvedSource.Torrent -> "${source.request.hash}:${source.request.fileIndex}"; is ResolvedSource.Direct -> source.url; else -> error("Not playable") } }
    // Each proven identity takes the first matching candidate, with the hash compared
    // case-insensitively. Its file index is pinned to the proven one and it is marked
    // proven.
    val favorites = proven[quality.label].orEmpty().mapNotNull { good ->
        candidates.firstOrNull { candidate ->
            (candidate.source as? ResolvedSource.Torrent)?.request?.let { request ->
                request.hash.equals(good.hash, true) &&
                    (request.fileIndex == null || request.fileIndex == good.fileIndex)
            } == true
        }?.let { candidate ->
            val source = candidate.source as ResolvedSource.Torrent
            candidate.copy(source = source.copy(request = source.request.copy(fileIndex = good.fileIndex)), proven = true)
        }
    }.distinctBy { (it.source as ResolvedSource.Torrent).request.hash }
    // Lowercased to match the case-insensitive proven lookup; direct sources have no hash, so the
    // filter below never drops them.
    val preferredHashes = favorites
        .take(2)
        .map { (it.source as ResolvedSource.Torrent).request.hash.lowercase() }
        .toSet()
    // Up to two proven entries lead, then up to three others, so a bucket holds at most five;
    // empty buckets are dropped.
    val recommendations = favorites.take(2) + candidates
        .filter { (it.source as? ResolvedSource.Torrent)?.request?.hash?.lowercase() !in preferredHashes }
        .take(3)
    QualitySources(quality, recommendations).takeIf { recommendations.isNotEmpty() }
}
