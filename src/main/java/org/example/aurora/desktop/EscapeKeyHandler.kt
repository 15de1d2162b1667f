/*
 * Turns an Escape key press into a call to the latest close callback and consumes it.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EscapeKeyHandler(
    private val latestCloseState: State<() -> Unit>,
) : (KeyEvent) -> Boolean {
    /**
     * Only key-down counts, so Escape key-up returns false and propagates.
     */
    override fun invoke(event: KeyEvent): Boolean = event.type == KeyEventType.KeyDown &&
        event.key == Key.Escape &&
        run {
            latestCloseState.value.invoke()
            true
        }
}
