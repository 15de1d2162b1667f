/*
 * Holds one entry's identifiers, artwork links, text, ratings, videos, seasons and cinema status
 * as an immutable value that kotlinx.serialization can encode and decode.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

@Serializable
data class Meta(
    val id: String,
    val type: String,
    val name: String,
    val poster: String? = null,
    val background: String? = null,
    val description: String = "",
    val releaseInfo: String? = null,
    val genres: List<String> = emptyList(),
    val imdb_id: String? = null,
    val tmdb_id: String? = null,
    val tmdbRating: Double? = null,
    val videos: List<Video> = emptyList(),
    val seasons: List<Int> = emptyList(),
    val demo: Boolean = false,
    val originalLanguage: String? = null,
    val cinema: CinemaStatus? = null
)
