/*
 * Splits a discovery snapshot's eligible sources into original-audio and pt-dubbed lists, then
 * derives the failure and loading flags from those lists.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import org.example.aurora.player.DiscoverySnapshot
import org.example.aurora.player.QualitySources
import org.example.aurora.player.SourceChoice

fun applySnapshot(
    snapshot: DiscoverySnapshot,
    choices: MutableState<List<SourceChoice>>,
    dubbed: MutableState<List<SourceChoice>>,
    groups: MutableState<List<QualitySources>>,
    failure: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    choices.value = snapshot.eligible.filter { it.audioLanguage == null }
    // Sources in any other audio language end up in neither list.
    dubbed.value = snapshot.eligible.filter { it.audioLanguage == "pt" }
    groups.value = snapshot.groups
    // This reads the lists assigned just above, so they must be set first; it is true only when
    // discovery has finished with failures and left nothing usable.
    failure.value =
        snapshot.complete &&
            snapshot.failures > 0 &&
            choices.value.isEmpty() &&
            dubbed.value.isEmpty()
    loading.value =
        !snapshot.complete &&
            choices.value.isEmpty() &&
            dubbed.value.isEmpty()
}
