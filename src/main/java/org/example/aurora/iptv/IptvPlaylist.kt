package org.example.aurora.iptv

import kotlinx.serialization.Serializable

/**
 * Один источник IPTV.
 *
 * Каналы хранятся внутри самого источника.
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
     * Разрешён ли незашифрованный HTTP-трафик для этого источника. По умолчанию
     * запрещён.
     */
    val allowHttp: Boolean = false,
)
