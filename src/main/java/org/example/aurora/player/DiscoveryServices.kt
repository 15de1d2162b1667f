package org.example.aurora.player

/**
 * Groups three suspending callbacks: two supply proven identities and the choice inventory, and
 * one maps a choice list to a filtered list.
 */
class DiscoveryServices(
    val proven: suspend () -> Map<String, List<ProvenIdentity>>,
    val inventory: suspend () -> List<SourceChoice>,
    val excludeIgnored: suspend (List<SourceChoice>) -> List<SourceChoice>,
)
