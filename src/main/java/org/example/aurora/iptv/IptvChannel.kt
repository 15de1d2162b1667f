/*
 * Serializable channel entry; allowHttp and playlistId are transient, so they are skipped when
 * encoding and take their defaults when decoding.
 */
package org.example.aurora.iptv

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class IptvChannel(
    val id: String,
    val name: String,
    val url: String,
    val group: String = "Outros",
    val logo: String? = null,

    @Transient
    val allowHttp: Boolean = false,

    @Transient
    val playlistId: String = "",
)
