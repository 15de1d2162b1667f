/*
 * On disposal, clears the host's content and owner only if the host's owner is still this one by
 * identity, so a newer owner is left untouched.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class LocalReferencePlaybackDisposable(
    private val host: PlaybackHost,
    private val owner: Any?,
) : DisposableEffectResult {
    override fun dispose() {
        if (host.owner === owner) {
            host.content = null
            host.owner = null
        }
    }
}
