/*
 * Returns the torrent's cache metrics map exactly as the torrent provides it.
 */
package org.example.aurora.desktop

data class TorrentCacheMetrics(
    val torrent: DesktopTorrent,
) {
    fun load(): Map<String, Number> {
        return torrent.cacheMetrics()
    }
}
