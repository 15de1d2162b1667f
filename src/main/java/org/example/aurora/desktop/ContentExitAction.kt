/*
 * A no-argument callback that exits the Compose application when invoked.
 */
package org.example.aurora.desktop

import androidx.compose.ui.window.ApplicationScope

private class ContentExitAction(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
