/*
 * Forwards a delay to the current player; without a player it returns Unit.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal fun delayPlayback(time: Long, playerState: MutableState<NativePlayer?>) =
    playerState.value?.delay(time) ?: Unit
