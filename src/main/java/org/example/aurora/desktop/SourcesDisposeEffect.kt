/*
 * When disposed, closes any speculative prefetch and discards the warmed lease's unconsumed part,
 * skipping whichever is absent.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SourcesDisposeEffect(
    private val prefetch: SpeculativeSources?,
    private val warmed: MutableState<SpeculativeLease?>,
) : DisposableEffectResult {
    override fun dispose() {
        prefetch?.close()
        warmed.value?.discardUnconsumed()
    }
}
