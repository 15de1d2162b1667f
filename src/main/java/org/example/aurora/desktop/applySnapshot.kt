package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import org.example.aurora.player.DiscoverySnapshot
import org.example.aurora.player.QualitySources
import org.example.aurora.player.SourceChoice

fun applySnapshot(
    snapshot: DiscoverySnapshot,
    choicesDelegate: MutableState<List<SourceChoice>>,
    dubbedDelegate: MutableState<List<SourceChoice>>,
    groupsDelegate: MutableState<List<QualitySources>>,
    failureDelegate: MutableState<Boolean>,
    loadingDelegate: MutableState<Boolean>,
) {
    // Eligible choices with any other audio language land in neither list.
    choicesDelegate.value = snapshot.eligible.filter { it.audioLanguage == null }
    dubbedDelegate.value = snapshot.eligible.filter { it.audioLanguage == "pt" }
    groupsDelegate.value = snapshot.groups
    // Reads the lists assigned above, so those assignments must come first.
    failureDelegate.value =
        snapshot.complete &&
            snapshot.failures > 0 &&
            choicesDelegate.value.isEmpty() &&
            dubbedDelegate.value.isEmpty()
    // Loading and failure are never both true: one requires complete, the other incomplete.
    loadingDelegate.value =
        !snapshot.complete &&
            choicesDelegate.value.isEmpty() &&
            dubbedDelegate.value.isEmpty()
}
