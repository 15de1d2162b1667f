/*
 * Loads a subtitle file from uri into the held player, applying a default presentation before
 * loading and the delay after.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal suspend fun playbackContentSelectExternal(
    uri: String,
    delay: Long,
    playerState: MutableState<NativePlayer?>,
) {
    playerState.value?.applySubtitlePresentation(SubtitlePresentation())
    playerState.value?.subtitleFile(uri)
    playerState.value?.delay(delay)
}
