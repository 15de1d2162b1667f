package org.example.aurora.player

/**
 * As built by qualitySources, candidates hold at most five entries, never zero, with proven
 * favorites first.
 */
data class QualitySources(
    val quality: SourceQuality,
    val candidates: List<SourceChoice>,
)
