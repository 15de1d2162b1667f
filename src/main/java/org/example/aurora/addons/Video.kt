/*
 * Serializable video record where only id is required; absent fields take the declared defaults.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

@Serializable
data class Video(val id: String, val title: String = "", val season: Int? = null, val episode: Int? = null,
                 val thumbnail: String? = null, val overview: String = "", val runtime: Int? = null)
