/*
 * Serializable subtitle entry: url and lang are required when decoding, while id and
 * subtitleFileName may be omitted and take their defaults.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

@Serializable
data class Subtitle(
    val id: String = "",
    val url: String,
    val lang: String,
    val subtitleFileName: String? = null
)
