/*
 * On disposal, closes the tray notices, or does nothing when there are none.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult

class TrayDisposable(private val tray: DesktopNotices?) : DisposableEffectResult {
    override fun dispose() {
        tray?.close()
    }
}
