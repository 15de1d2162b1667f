/*
 * Turns a startup probe error into a reason code, adds it to a shared failure queue, then reports
 * it with the source choice and metrics.
 */
package org.example.aurora.desktop

import java.util.concurrent.ConcurrentLinkedQueue
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.StartupRejected
import org.example.aurora.player.TorrentEngine

internal suspend fun reportStartupProbeFailure(
    startupFailures: ConcurrentLinkedQueue<String>,
    service: PlaybackService,
    choice: SourceChoice,
    e: Throwable,
    metrics: Map<String, Number>,
) {
    // A StartupRejected code wins, then a TorrentEngine.Failure reason; any other throwable
    // becomes probe_failed.
    val reason = (e as? StartupRejected)?.code ?: (e as? TorrentEngine.Failure)?.reason ?: "probe_failed"
    // The reason is queued before reporting, so it is kept even if report throws.
    startupFailures += reason
    service.report("startup_probe", reason, e, metrics, choice)
}
