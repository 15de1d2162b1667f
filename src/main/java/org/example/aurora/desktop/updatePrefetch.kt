/*
 * Pushes the current quality groups into the prefetch, and skips this when the prefetch is null.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import org.example.aurora.player.QualitySources

fun updatePrefetch(prefetch: SpeculativeSources?, groups: MutableState<List<QualitySources>>) {
    prefetch?.update(groups.value)
}
