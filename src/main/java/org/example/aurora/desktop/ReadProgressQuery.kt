/*
 * Fetches the torrent engine's current read progress and returns the engine's result unchanged.
 */
package org.example.aurora.desktop

import org.example.aurora.player.TorrentEngine

data class ReadProgressQuery(
    val torrent: DesktopTorrent,
) {
    fun load(): TorrentEngine.ReadProgress {
        return torrent.engine.readProgress()
    }
}
