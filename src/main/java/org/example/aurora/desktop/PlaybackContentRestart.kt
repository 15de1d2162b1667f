/*
 * Restarts the held player; when no player is held nothing happens.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal suspend fun playbackContentRestart(playerState: MutableState<NativePlayer?>) {
    playerState.value?.restart()
}
