/*
 * Seeks the current player to target; a null player makes it a no-op.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal fun seekTo(target: Long, playerState: MutableState<NativePlayer?>) =
    playerState.value?.seek(target) ?: Unit
