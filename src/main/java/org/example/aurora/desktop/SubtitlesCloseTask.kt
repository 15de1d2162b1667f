/*
 * Closes the styled subtitles as a Runnable, discarding any exception that close throws.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectScope

internal class SubtitlesCloseTask(
    private val scope: DisposableEffectScope,
    private val subtitles: StyledSubtitles,
) : Runnable {
    override fun run() {
        runCatching { subtitles.close() }
    }
}
