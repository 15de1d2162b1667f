/*
 * Serializable wrapper for a response body holding a list of subtitles.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleResponse(val subtitles: List<Subtitle>)
