/*
 * Stores the chosen torrent and file index for a watch-history entry, returning any failure as a
 * Result.
 */
package org.example.aurora.desktop

import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

internal suspend fun rememberTorrentSource(
    history: WatchHistory,
    owner: String,
    meta: Meta,
    video: Video?,
    torrent: DesktopTorrent,
): Result<Unit> = runCatching {
    // The index is null when the file report is empty or its first entry is not an integer.
    history.rememberSource(
        owner = owner,
        meta = meta,
        video = video,
        choice = torrent.choice,
        index = torrent.engine.reportFile().firstOrNull()?.toIntOrNull(),
    )
}
