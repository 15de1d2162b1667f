/*
 * Removes a window focus listener from its window when the Compose effect is disposed, so that
 * listener gets no further focus events.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowFocusListener

private class FocusListenerDisposable(
    private val window: ComposeWindow,
    private val listener: WindowFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        window.removeWindowFocusListener(listener)
    }
}
