/*
 * Passes -1 to the current player's subtitle selection; without a player, nothing happens.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal fun resetSubtitles(playerState: MutableState<NativePlayer?>) {
    playerState.value?.subtitle(-1)
}
