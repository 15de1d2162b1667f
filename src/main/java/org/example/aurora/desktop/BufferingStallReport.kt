/*
 * Sends one buffering-stage report to the playback service. It merges the given cache metrics with
 * the stall event's figures, the current position and the first value of the player-state sample.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import org.example.aurora.player.PlaybackBufferHealth

data class BufferingStallReport(
    val service: PlaybackService,
    val event: PlaybackBufferHealth.Event,
    val cache: Map<String, Number>,
    val sample: Triple<Int, Long, Long>,
    val positionState: MutableState<Long>,
) {
    suspend fun run() {
        service.report(
            stage = "buffering",
            reason = event.reason,
            metrics = cache + mapOf(
                "positionMs" to positionState.value,
                "stallMs" to event.stallMs,
                "stallCount" to event.count,
                "stallTotalMs" to event.totalMs,
                "playerState" to sample.first,
            ),
        )
    }
}
