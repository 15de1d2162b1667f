/*
 * Asks the torrent's engine whether the whole download has finished.
 */
package org.example.aurora.desktop

private suspend fun isTorrentComplete(torrent: DesktopTorrent): Boolean =
    torrent.engine.isFullyDownloaded()
