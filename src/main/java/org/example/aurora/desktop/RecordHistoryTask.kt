/*
 * When run, records a watch-history entry for the meta and video from the current position and
 * duration.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

internal class RecordHistoryTask(
    private val history: WatchHistory,
    private val owner: String,
    private val meta: Meta,
    private val video: Video?,
    private val position: MutableState<Long>,
    private val duration: MutableState<Long>,
) : Runnable {
    override fun run() {
        // Position and duration are read at run time, not at construction, and any throwable from
        // record is caught and dropped.
        runCatching { history.record(owner, meta, video, position.value, duration.value) }
    }
}
