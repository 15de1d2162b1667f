/*
 * Returns how many bytes the torrent's engine has received so far.
 */
package org.example.aurora.desktop

private suspend fun receivedBytes(torrent: DesktopTorrent): Long =
    torrent.engine.received()
