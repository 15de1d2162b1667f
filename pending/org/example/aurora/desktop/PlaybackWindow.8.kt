package org.example.aurora.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.example.aurora.addons.Subtitle
import org.example.aurora.player.subtitleLabel

@Composable
private fun SubtitleItemLabel(sub: Subtitle, selectedSubtitle: MutableState<Subtitle>) {
    // A check mark goes only on the item equal to the current selection. == uses Subtitle's
    // equals, so an equal but separate instance is also marked.
    Text((if (selectedSubtitleOf(selectedSubtitle) == sub) "✓ " else "") + subtitleLabel(sub))
}

private fun onEmbeddedSubtitleChosen(
    track: VideoTrack,
    manualSubtitle: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    tracks: MutableState<List<VideoTrack>?>,
    subtitleRecords: MutableState<List<SubtitleRecord>>,
    selectedSubtitle: MutableState<Subtitle?>,
    subtitleId: MutableState<String?>,
    offset: MutableState<Long>,
    player: MutableState<PlaybackPlayer?>,
    presentation: MutableState<SubtitlePresentation>,
    subtitleMessage: MutableState<String?>
) {
    // The choice is flagged manual and the menu closed before selectEmbedded runs, so both take
    // effect whatever the selection then does.
    setManualSubtitle(manualSubtitle, true)
    setSubtitleMenu(subtitleMenu, false)
    selectEmbedded(
        scope, tracks, subtitleRecords, selectedSubtitle, subtitleId,
        offset, player, presentation, subtitleMessage, track
    )
}

private fun onExternalSubtitleChosen(
    sub: Subtitle,
    manualSubtitle: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    styled: StyledSubtitles,
    subtitleRecords: MutableState<List<SubtitleRecord>>,
    player: MutableState<PlaybackPlayer?>,
    selectedSubtitle: MutableState<Subtitle?>,
    presentation: MutableState<SubtitlePresentation>,
    offset: MutableState<Long>,
    subtitleMessage: MutableState<String?>
) {
    // Same order as for embedded tracks: manual flag and menu close come first, then
    // selectExternal.
    setManualSubtitle(manualSubtitle, true)
    setSubtitleMenu(subtitleMenu, false)
    selectExternal(
        scope, styled, subtitleRecords, player, selectedSubtitle,
        presentation, offset, subtitleMessage, sub
    )
}

private fun onPresentationChosen(
    presentation: MutableState<SubtitlePresentation>,
    it: SubtitlePresentation
) {
    setPresentation(presentation, it)
}

// Stores the new subtitle offset and applies it to the player off the main thread.
private fun onOffsetChanged(
    scope: CoroutineScope,
    offset: MutableState<Long>,
    player: MutableState<PlaybackPlayer?>,
    it: Long
) {
    setOffset(offset, it)
    // The job uses the captured value it, not offset.value, so a later change cannot alter this
    // load's offset.
    scope.launch(Dispatchers.IO) { loadAtOffset(it, player) }
}
