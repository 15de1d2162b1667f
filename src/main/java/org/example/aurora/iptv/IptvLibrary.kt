/*
 * Serializable holder for IPTV playlists and a set of favorite strings.
 */
package org.example.aurora.iptv

import kotlinx.serialization.Serializable

/**
 * Both fields default to empty, so absent keys decode as empty.
 */
@Serializable
data class IptvLibrary(
    val lists: List<IptvPlaylist> = emptyList(),
    val favorites: Set<String> = emptySet(),
)
