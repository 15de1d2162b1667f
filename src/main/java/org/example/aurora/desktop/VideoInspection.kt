/*
 * Pairs a video's duration with the list of its tracks.
 */
package org.example.aurora.desktop

internal data class VideoInspection(
    val duration: Long,
    val tracks: List<VideoTrack>,
)
