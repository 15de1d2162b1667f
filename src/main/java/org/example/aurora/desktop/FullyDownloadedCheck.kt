/*
 * Reports whether the torrent's engine says the whole download is complete.
 */
package org.example.aurora.desktop

data class FullyDownloadedCheck(
    val torrent: DesktopTorrent,
) {
    fun check(): Boolean {
        return torrent.engine.isFullyDownloaded()
    }
}
