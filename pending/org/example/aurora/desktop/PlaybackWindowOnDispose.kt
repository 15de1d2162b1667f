package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult

class PlaybackWindowOnDispose(
    private val host: PlaybackHost,
    private val owner: Any?,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check: only the owner that set content may clear it.
        if (host.owner === owner) {
            host.content = null
            host.owner = null
        }
    }
}
