/*
 * Selects an embedded subtitle track by id on the held player and then applies the given delay.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal suspend fun playbackContentSelectEmbedded(
    track: VideoTrack,
    delay: Long,
    playerState: MutableState<NativePlayer?>,
) {
    playerState.value?.subtitle(track.id)
    playerState.value?.delay(delay)
    // Only tracks not marked as plain text get a default SubtitlePresentation applied.
    if (!track.plainTextSubtitle) {
        playerState.value?.applySubtitlePresentation(SubtitlePresentation())
    }
}
