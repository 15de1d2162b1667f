/*
 * On effect disposal, stops the local reference runtime and then the streaming torrent engine's
 * prepared runtime.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import org.example.aurora.player.StreamingTorrentEngine

private class StopEngineOnDispose : DisposableEffectResult {
    override fun dispose() {
        LocalReferenceRuntime.stop()
        StreamingTorrentEngine.stopPreparedRuntime()
    }
}
