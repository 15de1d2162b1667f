/*
 * Hands back the torrent's cache metrics map, keyed by name, without changing it.
 */
package org.example.aurora.desktop

data class TorrentCacheMetricsSource(
    val torrent: DesktopTorrent,
) {
    fun load(): Map<String, Number> {
        return torrent.cacheMetrics()
    }
}
