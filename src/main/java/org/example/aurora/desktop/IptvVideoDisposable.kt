/*
 * Cleans up when a video view leaves composition: it detaches the window listener, retires any
 * current player, closes any playback bridge and takes the window out of fullscreen.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

internal class IptvVideoDisposable(
    private val window: ComposeWindow,
    private val listener: IptvVideoWindowListener,
    private val windowState: WindowState,
    private val placement: WindowPlacement,
    private val playerState: MutableState<NativePlayer?>,
    private val bridgeState: MutableState<IptvPlaybackBridge?>
) : DisposableEffectResult {
    override fun dispose() {
        window.removeWindowListener(listener)
        playerState.value?.retire()
        bridgeState.value?.close()
        // The placement passed in is restored only while the window is still fullscreen, so a
        // window already in normal placement is left untouched.
        if (isDesktopFullscreen(window)) {
            setDesktopPlacement(window, windowState, placement)
        }
    }

}
