/*
 * Removes a key event dispatcher from its KeyboardFocusManager when the Compose effect is
 * disposed, so that dispatcher receives no more key events.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

private class KeyDispatcherDisposable(
    private val manager: KeyboardFocusManager,
    private val dispatcher: KeyEventDispatcher,
) : DisposableEffectResult {
    override fun dispose() {
        manager.removeKeyEventDispatcher(dispatcher)
    }
}
