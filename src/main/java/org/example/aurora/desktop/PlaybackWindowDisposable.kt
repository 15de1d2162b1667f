/*
 * Clears the shared playback host on disposal only while this owner still holds it, so content
 * installed by a newer owner survives.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class PlaybackWindowDisposable(private val host: PlaybackHost, private val owner: Any) : DisposableEffectResult {
    override fun dispose() {
        if (host.owner === owner) {
            host.content = null
            host.owner = null
        }
    }
}
