package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

internal class PlaybackTeardown(
    private val prefetched: SpeculativeLease?,
    private val probes: List<DesktopTorrent>,
    private val playerState: MutableState<NativePlayer?>,
    private val scope: DisposableEffectScope,
    private val history: WatchHistory,
    private val owner: String?,
    private val meta: Meta,
    private val video: Video?,
    private val positionState: MutableState<Long>,
    private val durationState: MutableState<Long>,
) : DisposableEffectResult {
    /**
     * Prefetch and probes are released, and the player retired, before the watch record is queued.
     */
    override fun dispose() {
        prefetched?.discardUnconsumed()
        probes.forEach(DesktopTorrent::cancel)
        playerState.value?.retire()
        // The task gets the state objects, not their values, so it reads position and duration
        // when it runs. Without a history owner nothing is recorded.
        owner ?: return
        NativeTorrent.cleanup.execute(
            RecordHistoryTask(
                history,
                owner,
                meta,
                video,
                positionState,
                durationState,
            )
        )
    }
}
