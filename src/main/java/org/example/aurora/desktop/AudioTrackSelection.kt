/*
 * Asks the player currently held in state to switch audio to this track's id, and does nothing
 * when no player is held.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal data class AudioTrackSelection(
    val track: VideoTrack,
    val playerState: MutableState<NativePlayer?>,
) {
    suspend fun run() {
        playerState.value?.audio(track.id)
    }
}
