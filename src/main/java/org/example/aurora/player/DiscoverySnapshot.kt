package org.example.aurora.player

/**
 * Immutable result of one discovery pass, with its choice lists, quality groups, proven
 * identities, two counts and a completion flag.
 */
data class DiscoverySnapshot(
    val raw: List<SourceChoice>,
    val eligible: List<SourceChoice>,
    val groups: List<QualitySources>,
    val proven: Map<String, List<ProvenIdentity>>,
    val failures: Int,
    val complete: Boolean,
    val filtered: Int,
)
