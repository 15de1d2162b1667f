package org.example.aurora.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.player.SourceChoice

@Composable
private fun PlaybackWindowBody(
    meta: Meta,
    video: Video,
    addons: List<InstalledAddon>,
    candidates: List<SourceChoice>,
    member: MemberClient?,
    managed: Boolean,
    historyOwner: String?,
    prefetched: SpeculativeLease?,
    close: () -> Unit,
    attempt: MutableState<Int>,
    excluded: MutableState<Set<SourceChoice>>,
    resumeOverride: MutableState<Long?>,
) {
    // Each retry attempt remounts the playback content.
    key(attempt.value) {
        val activeCandidates = candidates.filterNot { it in excluded.value }
        // This holds the position where the failed source stopped, so the next mount resumes
        // there.
        val initialResumeMs = resumeOverride.value
        // The prefetched lease is passed only on the first mount. After a retry the candidate list
        // has changed, so it is withheld.
        val prefetchForCurrentCandidate = prefetched.takeIf { attempt.value == 0 }
        // When a managed source fails and another candidate remains, exclude the failed one
        // and retry from the same position.
        val onPlaybackFailure: (SourceChoice?, Long) -> Boolean =
            remember(managed, candidates) {
                { failedSource, positionMs ->
                    if (
                        managed &&
                        failedSource != null &&
                        attempt.value < 4 &&
                        candidates.any { it != failedSource && it !in excluded.value }
                    ) {
                        // The set of excluded sources only grows. This shrinks activeCandidates on
                        // the next mount.
                        excluded.value = excluded.value + failedSource
                        resumeOverride.value = positionMs
                        // Bumping the attempt changes the key above and remounts the content.
                        // Retries stop once attempt reaches 4, so there are at most five mounts in
                        // total.
                        attempt.value += 1
                        true
                    } else {
                        false
                    }
                }
            }
        PlaybackContent(
            meta,
            video,
            addons,
            activeCandidates,
            member,
            managed,
            historyOwner,
            initialResumeMs,
            prefetchForCurrentCandidate,
            onPlaybackFailure,
            close,
        )
    }
}

@Composable
private fun PlaybackWindowContent(content: State<@Composable () -> Unit>) {
    content.value()
}

private fun DisposableEffectScope.PlaybackWindowEffect(
    host: PlaybackHost,
    owner: Any,
    content: State<@Composable () -> Unit>,
): DisposableEffectResult {
    host.setOwner(owner)
    // Content is passed as State, so the host always renders its latest value without this effect
    // running again.
    host.setContent { PlaybackWindowContent(content) }
    // Owner is cleared on dispose so the host no longer points at this window.
    return onDispose { host.setOwner(null) }
}

private fun DisposableEffectScope.PlaybackContentEffect(
    window: ComposeWindow,
    state: WindowState,
    previousPlacement: MutableState<WindowPlacement>,
): DisposableEffectResult {
    // Restore the placement the window had before playback.
    return onDispose {
        state.placement = previousPlacement.value
        window.placement = previousPlacement.value
    }
}
