/*
 * Binds a history, entry and installation so resuming that entry's saved source needs one
 * parameterless suspend call.
 */
package org.example.aurora.desktop

import org.example.aurora.player.SourceChoice

internal class ContinueWatchingResumeSaved(
    private val history: WatchHistory,
    private val row: WatchEntry,
    private val installation: Installation,
) {
    suspend operator fun invoke(): Pair<WatchEntry, SourceChoice>? =
        history.resumeSource(row, installation.addons)
}
