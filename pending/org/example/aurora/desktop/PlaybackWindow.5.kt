package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import org.example.aurora.addons.Meta

/**
 * Top bar of the playback window. The caller owns previousPlacement, so the remembered placement
 * is kept even if this bar leaves composition.
 */
@Composable
private fun PlaybackControls(close: () -> Unit, meta: Meta, window: ComposeWindow, state: WindowState, previousPlacement: MutableState<WindowPlacement>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = close, modifier = focusRing(Modifier)) { Text("Back") }
        // The weight takes all spare width, so the Fullscreen button stays at the right edge. A
        // single line keeps the bar's height fixed for long names.
        Text(meta.name, modifier = Modifier.weight(1f), maxLines = 1)
        // Leaving fullscreen restores the placement remembered before entering it.
        val toggleWindowFullscreen = remember(window, state) { { if (isDesktopFullscreen(window)) { setDesktopPlacement(window, state, previousPlacement.value) } else { previousPlacement.value = state.placement; setDesktopPlacement(window, state, WindowPlacement.Fullscreen) } } }
        // The toggle is remembered per window and state. previousPlacement is not a key, but its
        // value is read at click time, so it stays current. A placement is stored only when
        // entering fullscreen.
        TextButton(onClick = toggleWindowFullscreen, modifier = focusRing(Modifier)) {
            Text(
                text = "Fullscreen"
            )
        }
    }
}

/**
 * Adds only the background. Every state holder comes from the caller and is passed on unchanged.
 */
@Composable
private fun PlaybackSurface(
    scope: CoroutineScope,
    status: MutableState<PlaybackStatus?>,
    seek: MutableState<Long?>,
    duration: MutableState<Long?>,
    position: MutableState<Long?>,
    player: MutableState<ManagedMediaPlayer?>,
    togglePlayback: () -> Unit,
    managed: Boolean,
    service: PlaybackService,
    paused: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    volume: MutableState<Float>,
    audibleVolume: MutableState<Float>,
    audioMenu: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    tracks: MutableState<List<ManagedTrack>>,
    audioId: MutableState<Int>,
    subtitleId: MutableState<Int>,
    selectedSubtitle: MutableState<String?>,
    manualSubtitle: MutableState<String?>,
    subtitleRecords: MutableState<List<ManagedSubtitle>>,
    subtitles: MutableState<List<SubtitleCue>?>,
    offset: MutableState<Long>,
    presentation: MutableState<SubtitlePresentation?>,
    subtitleMessage: MutableState<String>,
    styled: StyledSubtitles?,
    subtitleSettings: MutableState<Boolean>,
    reportDialog: MutableState<Boolean>,
    ignoreDialog: MutableState<Boolean>,
) {
    // Fixed dark fill behind the video, independent of the theme's surface color.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF10151C)) {
        PlaybackSurfaceContent(
            scope,
            status,
            seek,
            duration,
            position,
            player,
            togglePlayback,
            managed,
            service,
            paused,
            ended,
            volume,
            audibleVolume,
            audioMenu,
            subtitleMenu,
            tracks,
            audioId,
            subtitleId,
            selectedSubtitle,
            manualSubtitle,
            subtitleRecords,
            subtitles,
            offset,
            presentation,
            subtitleMessage,
            styled,
            subtitleSettings,
            reportDialog,
            ignoreDialog
        )
    }
}
