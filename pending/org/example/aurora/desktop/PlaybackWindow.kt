package org.example.aurora.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.player.SourceChoice

@Composable
fun PlaybackWindow(
    meta: Meta,
    video: Video?,
    addons: List<Addon>,
    candidates: List<SourceChoice>,
    member: MemberClient,
    managed: Boolean,
    historyOwner: String? = null,
    prefetched: SpeculativeLease? = null,
    close: () -> Unit,
) {
    val host = LocalPlaybackHost.current
    // This is the same object for the window's whole lifetime, so every run of the effect passes
    // one owner identity.
    val owner = remember { Any() }
    // State lives here rather than in the lambda, so values the content writes survive each
    // rebuilt lambda.
    val excluded = remember { mutableStateOf(emptySet<Any>()) }
    val attempt = remember { mutableStateOf(0) }
    val resumeOverride = remember { mutableStateOf<Any?>(null) }
    // The host renders the latest content lambda, so it is kept as updated state.
    val content = rememberUpdatedState<@Composable () -> Unit> {
        playbackWindowContent(
            meta = meta,
            video = video,
            addons = addons,
            candidates = candidates,
            member = member,
            managed = managed,
            historyOwner = historyOwner,
            prefetched = prefetched,
            close = close,
            attempt = attempt,
            excluded = excluded,
            resumeOverride = resumeOverride,
        )
    }
    // Keyed only on host, so parameter changes reach the host through the updated content state
    // instead of restarting the effect.
    DisposableEffect(host) {disposeHostEffect(host, owner, content, this)
    }
}
