/*
 * Returns the engine's verified read-ahead byte count for this torrent.
 */
package org.example.aurora.desktop

internal suspend fun readAheadBytes(torrent: DesktopTorrent): Long =
    torrent.engine.verifiedReadAheadBytes()
