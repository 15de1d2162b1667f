package org.example.aurora.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Content overlay: screens held as [Entry]s, each tagged with its owner.
 */
class OverlayHost {
    class Entry(val owner: Any, val draw: @Composable () -> Unit)
    /**
     * Snapshot list, so adding or removing entries recomposes any composable reading it.
     */
    val entries: SnapshotStateList<Entry> = mutableStateListOf<Entry>()
}
