package org.example.aurora.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.example.aurora.player.subtitleLanguageLabel

// Helpers of the playback window: the seek and volume handlers,
// the play/pause and volume icons, and the audio track menu items.
// Members used here but declared in other parts of the class:
// fun isPaused(paused: MutableState<Boolean>): Boolean
// fun isEnded(ended: MutableState<Boolean>): Boolean
// fun volumeOf(volume: MutableState<Int>): Int
// fun changeVolume(volume: MutableState<Int>, audibleVolume: MutableState<Int>, value: Int)
// fun durationOf(duration: MutableState<Long>): Long
// fun seekOf(seek: MutableState<Float?>): Float?
// fun setSeek(seek: MutableState<Float?>, value: Float?)
// fun tracksOf(tracks: MutableState<List<VideoTrack>>): List<VideoTrack>
// fun audioIdOf(audioId: MutableState<Int>): Int
// fun setAudioMenu(audioMenu: MutableState<Boolean>, value: Boolean)

@Composable
private fun PauseIcon(paused: MutableState<Boolean>, ended: MutableState<Boolean>) = AuroraIcon(
    if (isPaused(paused) || isEnded(ended)) "play" else "pause",
    if (isPaused(paused) || isEnded(ended)) "Reproduzir" else "Pausar",
)

/**
 * At volume 0 the icon offers to turn sound back on.
 */
@Composable
private fun VolumeIcon(volume: MutableState<Int>) =
    AuroraIcon(if (volumeOf(volume) == 0) "muted" else "volume", if (volumeOf(volume) == 0) "Ativar som" else "Silenciar")

// Holds the slider's fraction while it is being dragged.
private fun onSeekChanged(seek: MutableState<Float?>, f: Float) = setSeek(seek, f)

// Settles the drag on its final fraction: clears the drag state, then seeks off the UI thread.
private fun onSeekFinished(
    scope: CoroutineScope,
    seek: MutableState<Float?>,
    duration: MutableState<Long>,
    player: MutableState<Player?>,
) {
    // The fraction is read before the drag state is cleared, because clearing it first would make
    // this seek to 0. With no fraction it also seeks to 0 ms. For example, 0.25 of 120000 ms gives
    // 30000 ms.
    val ms = ((seekOf(seek) ?: 0f) * durationOf(duration)).toLong()
    // Clearing this ends the drag, so the slider goes back to following playback.
    setSeek(seek, null)
    scope.launch(Dispatchers.IO) { seekTo(ms, player) }
}

private fun setVolumeDescription(s: SemanticsPropertyReceiver) {
    s.contentDescription = "Volume"
}

/**
 * The slider value is truncated rather than rounded, so 42.9 becomes volume 42.
 */
private fun onVolumeChanged(volume: MutableState<Int>, audibleVolume: MutableState<Int>, v: Float) =
    changeVolume(volume, audibleVolume, v.toInt())

/**
 * The click handler is remembered per scope and track, so each recomposition reuses it.
 */
@Composable
private fun AudioTrackItems(
    tracks: MutableState<List<VideoTrack>>,
    scope: CoroutineScope,
    audioId: MutableState<Int>,
    audioMenu: MutableState<Boolean>,
    player: MutableState<Player?>,
    menu: ColumnScope,
) {
    // Track type 0 marks audio tracks.
    tracksOf(tracks).filter { it.type == 0 }.forEach { track ->
        DropdownMenuItem(
            text = { TrackLabel(track, audioId) },
            onClick = remember(scope, track) { { onTrackSelected(scope, audioMenu, track, player) } },
        )
    }
}

/**
 * The current track gets a check mark. A track with no language is labelled as "und".
 */
@Composable
private fun TrackLabel(track: VideoTrack, audioId: MutableState<Int>) =
    Text((if (track.id == audioIdOf(audioId)) "\u2713 " else "") + subtitleLanguageLabel(track.language ?: "und"))

private fun onTrackSelected(
    scope: CoroutineScope,
    audioMenu: MutableState<Boolean>,
    track: VideoTrack,
    player: MutableState<Player?>,
) {
    // The menu closes at once, while the track switch runs later off the UI thread.
    setAudioMenu(audioMenu, false)
    scope.launch(Dispatchers.IO) { selectTrack(track, player) }
}
