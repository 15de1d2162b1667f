/*
 * Mirrors window focus into a shared Boolean state, true on gaining focus and false on losing it,
 * so Compose code reading it sees whether the window is in the foreground.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

data class ForegroundListener(
    val foregroundState: MutableState<Boolean>,
) : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent) {
        foregroundState.value = true
    }

    override fun windowLostFocus(e: WindowEvent) {
        foregroundState.value = false
    }
}
