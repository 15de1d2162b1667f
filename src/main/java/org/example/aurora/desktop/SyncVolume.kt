/*
 * Uses volumeState only while playback is visible, otherwise 0; with volume 70 and hidden
 * playback, the player gets 0.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal fun syncVolume(
    playerState: MutableState<NativePlayer?>,
    visiblePlaybackState: MutableState<Boolean>,
    volumeState: MutableState<Int>,
) = playerState.value?.volume(if (visiblePlaybackState.value) volumeState.value else 0)
    ?: Unit
