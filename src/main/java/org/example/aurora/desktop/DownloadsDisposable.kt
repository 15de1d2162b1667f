/*
 * When the Compose effect is disposed, cancels all downloads, then discards the streaming engine's
 * retained sessions.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import org.example.aurora.player.StreamingTorrentEngine

internal class DownloadsDisposable(private val downloads: DesktopDownloads) : DisposableEffectResult {
    override fun dispose() {
        downloads.cancelAll()
        StreamingTorrentEngine.discardRetainedSessions()
    }
}
