/*
 * Pauses or resumes the held player according to target; without a player nothing happens.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal suspend fun playbackContentPause(
    target: Boolean,
    playerState: MutableState<NativePlayer?>,
) {
    playerState.value?.pause(target)
}
