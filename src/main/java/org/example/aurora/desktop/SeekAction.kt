/*
 * Seeks the player currently held in state to the target, and does nothing when no player is held.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal data class SeekAction(
    val target: Long,
    val playerState: MutableState<NativePlayer?>,
) {
    suspend fun run() {
        playerState.value?.seek(target)
    }
}
