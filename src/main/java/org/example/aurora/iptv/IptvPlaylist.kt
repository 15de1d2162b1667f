package org.example.aurora.iptv

import kotlinx.serialization.Serializable

/**
 * One IPTV source.
 *
 * Its channels are stored inside the source itself.
 */
@Serializable
data class IptvPlaylist(
    val id: String,
    val name: String,
    val kind: String,
    val address: String = "",
    val username: String = "",
    val password: String = "",
    val channels: List<IptvChannel> = emptyList(),
    /**
     * Whether unencrypted HTTP traffic is allowed for this source. Not allowed by
     * default.
     */
    val allowHttp: Boolean = false,
)
