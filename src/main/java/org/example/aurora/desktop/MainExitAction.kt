/*
 * Invoking this callback exits the Compose application through its scope.
 */
package org.example.aurora.desktop

import androidx.compose.ui.window.ApplicationScope

private class MainExitAction(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
