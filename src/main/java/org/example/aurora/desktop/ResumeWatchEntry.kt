/*
 * Bundles one watch entry with the scope, shared states and services that continueWatchingResume
 * takes, so resuming it becomes a plain no-argument callback.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.example.aurora.player.SourceChoice

/**
 * The opening, resuming and failed states belong to the caller; this class only forwards them.
 */
internal class ResumeWatchEntry(
    private val row: WatchEntry,
    private val scope: CoroutineScope,
    private val opening: MutableState<Boolean>,
    private val resuming: MutableState<Pair<WatchEntry, SourceChoice>?>,
    private val installation: Installation,
    private val member: MemberClient,
    private val openTitle: (WatchEntry) -> Unit,
    private val history: WatchHistory,
    private val failed: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call reuses the row captured at construction.
     */
    override fun invoke() {
        // All arguments pass straight through.
        continueWatchingResume(
            scope = scope,
            opening = opening,
            resuming = resuming,
            installation = installation,
            member = member,
            openTitle = openTitle,
            history = history,
            failed = failed,
            row = row,
        )
    }
}
