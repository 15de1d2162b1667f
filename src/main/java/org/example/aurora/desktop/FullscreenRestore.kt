/*
 * When its effect is disposed, a fullscreen window is restored to the placement held in
 * previousPlacementState; a window that is not fullscreen is left as it is.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

internal class FullscreenRestore(
    private val window: ComposeWindow,
    private val state: WindowState,
    private val previousPlacementState: MutableState<WindowPlacement>,
) : DisposableEffectResult {
    override fun dispose() {
        if (isDesktopFullscreen(window))
            // The state is read here rather than at construction, so the most recently stored
            // placement is the one restored.
            setDesktopPlacement(window, state, previousPlacementState.value)
    }
}
