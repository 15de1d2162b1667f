package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal data class SeekAction(
    val target: Long,
    val playerDelegate: MutableState<NativePlayer?>,
) {
    /**
     * Reads the player when run; if none is set, the seek is skipped.
     */
    suspend fun run() {
        playerDelegate.value?.seek(target)
    }
}
