/*
 * Saves a watch-history entry for this video, turning any thrown error into a failed Result.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

@Suppress("LongParameterList")
internal suspend fun recordPlayback(
    history: WatchHistory,
    owner: String,
    meta: Meta,
    video: Video,
    position: MutableState<Long>,
    duration: MutableState<Long>,
): Result<Unit> = runCatching {
    // Position and duration are read once here, so later changes to either state are not saved.
    history.record(
        owner = owner,
        meta = meta,
        video = video,
        position = position.value,
        duration = duration.value,
    )
}
