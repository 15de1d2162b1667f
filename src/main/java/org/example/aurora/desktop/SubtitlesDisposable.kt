/*
 * Hands closing of the subtitles to NativeTorrent.cleanup as a SubtitlesCloseTask when the effect
 * is disposed, so a failing close is swallowed there.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class SubtitlesDisposable(
    private val scope: DisposableEffectScope,
    private val subtitles: StyledSubtitles,
) : DisposableEffectResult {
    override fun dispose() {
        NativeTorrent.cleanup.execute(SubtitlesCloseTask(scope, subtitles))
    }
}
