package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Hooks become no-ops rather than null, so reports after disposal are dropped.
 */
class DiagnosticsDisposable(private val host: DesktopDiagnosticsHost) : DisposableEffectResult {
    override fun dispose() {
        // Detach the reporting hooks installed while the content was shown.
        host.report = { _, _, _ -> }
        posters.failure = { }
    }
}
