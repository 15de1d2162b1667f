package org.example.aurora.desktop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.icerock.moko.resources.compose.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// On-screen controls of the playback window: the seek bar, the play/pause button,
// the volume controls, the audio and subtitle menus and the time readout.
@Composable
private fun PlaybackControls(
    scope: CoroutineScope,
    status: MutableState<String>,
    seek: MutableState<Float?>,
    duration: MutableState<Long>,
    position: MutableState<Long>,
    player: MutableState<VideoPlayer?>,
    togglePlayback: () -> Unit,
    managed: Boolean,
    service: PlaybackService,
    paused: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    volume: MutableState<Int>,
    audibleVolume: MutableState<Int>,
    audioMenu: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    tracks: MutableState<List<VideoTrack>>,
    audioId: MutableState<Int>,
    subtitleId: MutableState<Int>,
    selectedSubtitle: MutableState<SubtitleStream?>,
    manualSubtitle: MutableState<SubtitleFile?>,
    subtitleRecords: MutableState<List<SubtitleRecord>>,
    subtitles: MutableState<List<SubtitleCue>>,
    offset: MutableState<Long>,
    presentation: MutableState<SubtitlePresentation>,
    subtitleMessage: MutableState<String?>,
    styled: StyledSubtitles,
    subtitleSettings: MutableState<Boolean>,
    reportDialog: MutableState<Boolean>,
    ignoreDialog: MutableState<Boolean>,
) {
    /* Playback controls */
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The status line takes up space only when there is non-blank text to show.
        if (status.value.isNotBlank()) {
            Text(
                status.value,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // While the thumb is dragged, seek holds the chosen fraction and overrides playback
        // progress. Otherwise the fraction is position over duration, e.g. 30000 of 120000 gives
        // 0.25. A zero duration shows 0 instead of dividing by zero, and the slider stays
        // disabled.
        Slider(
            value = seek.value ?: if (duration.value > 0) position.value.toFloat() / duration.value else 0f,
            onValueChange = { seek.value = it },
            modifier = Modifier.focusRing(),
            enabled = duration.value > 0,
            onValueChangeFinished = {
                scope.launch {
                    // The target is the fraction times the duration times 1000. For example, 0.25
                    // of 120000 gives 30000000. With no player, nothing is sought, but the drag
                    // value is still cleared.
                    player.value?.seek(1_000L * duration.value * (seek.value ?: 0f))
                    // Clearing seek only after the seek call lets the slider follow position
                    // again. Clearing it earlier would make the thumb jump back to the old
                    // position until playback catches up.
                    seek.value = null
                }
            }
        )
        // Horizontal scrolling keeps every control reachable when the window is narrower than the
        // row.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedIconButton(
                onClick = togglePlayback,
                enabled = player.value != null
            ) {
                // Ended takes precedence over paused, so a finished video shows replay even while
                // paused.
                val endedState = ended.value
                val pausedState = paused.value
                val replay = stringResource(MR.strings.replay)
                val pause = stringResource(MR.strings.pause)
                val playCd = stringResource(MR.strings.play)
                Icon(
                    if (endedState) Icons.Rounded.Replay
                    else if (!pausedState) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (endedState) replay
                    else if (!pausedState) pause else playCd
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Toggles mute. At volume 0 it asks changeVolume for audibleVolume, otherwise for
                // 0.
                IconButton(
                    onClick = {
                        changeVolume(
                            volume,
                            audibleVolume,
                            if (volume.value == 0) audibleVolume.value else 0
                        )
                    },
                    Modifier.focusRing(),
                    enabled = player.value != null
                ) {
                    val volumeLevel = volume.value
                    // Icon bands are 0 for off, 1 to 49 for down, and 50 and above for up.
                    val muteIcon = if (volumeLevel == 0) Icons.AutoMirrored.Rounded.VolumeOff
                    else if (volumeLevel < 50) Icons.AutoMirrored.Rounded.VolumeDown
                    else Icons.AutoMirrored.Rounded.VolumeUp
                    val mute = stringResource(MR.strings.mute)
                    val unmute = stringResource(MR.strings.unmute)
                    // The description names the action the button performs, so it reads unmute
                    // while muted.
                    Icon(
                        muteIcon,
                        if (volumeLevel == 0) unmute else mute
                    )
                }
                // The slider's range is 0 to 100. Dragged values are truncated by toInt, so 49.8
                // becomes 49.
                Slider(
                    value = volume.value.toFloat(),
                    onValueChange = { changeVolume(volume, audibleVolume, it.toInt()) },
                    modifier = Modifier.focusRing().width(100.dp)
                        .semantics(mergeDescendants = false) {
                            contentDescription = "Volume"
                        },
                    enabled = player.value != null,
                    valueRange = 0f..100f
                )
                Text(
                    "${volume.value}%",
                    Modifier.width(44.dp),
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Readout is minutes:seconds with seconds padded to two digits and minutes unbounded.
            // For example, 754000 gives "12:34" and 5000 gives "0:05".
            Text(
                "${position.value / 60_000}:${(position.value / 1_000 % 60).toString().padStart(2, '0')} / " +
                        "${duration.value / 60_000}:" +
                        "${(duration.value / 1_000 % 60).toString().padStart(2, '0')}"
            )
            Box(contentAlignment = Alignment.TopStart) {
                // Opening the audio menu closes the subtitle menu, so only one dropdown is open at
                // a time.
                OutlinedButton(
                    onClick = {
                        audioMenu.value = !audioMenu.value
                        subtitleMenu.value = false
                    },
                    Modifier.focusRing()
                ) { Text(stringResource(MR.strings.audio)) }
                DropdownMenu(
                    expanded = audioMenu.value,
                    onDismissRequest = { audioMenu.value = false },
                    Modifier.width(260.dp).heightIn(max = 330.dp)
                ) {
                    // A track id of 0 stands for audio off rather than for a real track.
                    tracks.value.forEach { track ->
                        val selected =
                            if (track.id == 0) audioId.value == 0
                            else audioId.value == track.id
                        DropdownMenuItem(
                            text = { Text(track.name) },
                            onClick = {
                                audioId.value = track.id
                                audioMenu.value = false
                                scope.launch {
                                    // Choosing id 0 disables audio. Any other id selects that
                                    // track on the player. The menu closes and the selection is
                                    // stored before the player call runs.
                                    if (track.id == 0) player.value?.disableAudio()
                                    else player.value?.useAudio(track.id)
                                }
                            },
                            leadingIcon = {
                                if (selected) Icon(Icons.Rounded.Check, null)
                            }
                        )
                    }
                }
            }
            Box(contentAlignment = Alignment.TopStart) {
                // Opening the subtitle menu closes the audio menu, keeping at most one dropdown
                // open.
                OutlinedButton(
                    onClick = {
                        subtitleMenu.value = !subtitleMenu.value
                        audioMenu.value = false
                    },
                    Modifier.focusRing()
                ) { Text(stringResource(MR.strings.subtitles)) }
                DropdownMenu(
                    expanded = subtitleMenu.value,
                    onDismissRequest = { subtitleMenu.value = false },
                    Modifier.width(280.dp).heightIn(max = 330.dp)
                ) {
                    Text(
                        stringResource(MR.strings.off),
                        Modifier.fillMaxWidth().padding(12.dp)
                    )
                    val externals = subtitleRecords.value
                    // Each external subtitle is labelled sidecar or guest, followed by the part of
                    // its location after the last '/'.
                    externals.forEach { external ->
                        Text(
                            "${if (external.sidecar) stringResource(MR.strings.sidecar) else stringResource(MR.strings.guest)}: " +
                                    external.file.location().substringAfterLast('/'),
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)
                        )
                           }
                }
            }
            // Opening subtitle settings also closes both dropdown menus.
            OutlinedButton(
                onClick = {
                    subtitleSettings.value = true
                    audioMenu.value = false
                    subtitleMenu.value = false
                },
                Modifier.focusRing()
            ) { Icon(Icons.Rounded.Tune, contentDescription = stringResource(MR.strings.subtitle_settings)) }
            // Problem reports are offered only when managed is true.
            if (managed) OutlinedButton(
                onClick = { reportDialog.value = true },
                Modifier.focusRing()
            ) { Text(stringResource(MR.strings.report_problem)) }
            // The ignore option appears only when the service allows it.
            if (service.canIgnore) OutlinedButton(
                onClick = { ignoreDialog.value = true },
                Modifier.focusRing()
            ) { Text(stringResource(MR.strings.ignore_or)) }
        }
    }
}
