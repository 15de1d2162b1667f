/*
 * Passes the service one language per track, in order, using empty text when a track has none.
 */
package org.example.aurora.desktop

internal suspend fun observeAudioTracks(service: PlaybackService, audio: List<VideoTrack>) {
    service.observeAudio(audio.map { it.language.orEmpty() })
}
