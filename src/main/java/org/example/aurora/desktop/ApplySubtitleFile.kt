/*
 * Loads a subtitle file into the current player, then reapplies the stored subtitle offset to it.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal fun applySubtitleFile(
    uri: String,
    playerState: MutableState<NativePlayer?>,
    offsetState: MutableState<Long>,
) {
    playerState.value?.subtitleFile(uri)
    playerState.value?.delay(offsetState.value)
}
