/*
 * Sends a frame-drop report for the playback stage with the current position and whether playback
 * finished.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal suspend fun reportFrameDrops(
    service: PlaybackService,
    complete: Boolean,
    position: MutableState<Long>,
) {
    service.report(
        stage = "playback",
        reason = "rendering_frame_drops",
        metrics = mapOf("positionMs" to position.value, "finished" to if (complete) 1L else 0L),
    )
}
