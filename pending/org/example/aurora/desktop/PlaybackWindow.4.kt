package org.example.aurora.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import org.example.aurora.addons.Meta
import org.example.aurora.player.StartupPresentation

private fun revealPlayback(
    revealReady: MutableState<Boolean>,
    visiblePlayback: MutableState<Boolean>,
    player: MutableState<NativePlayer?>,
    position: MutableState<Long>,
    audioOnlyReady: MutableState<Boolean>,
    firstImageAtMs: MutableState<Long>,
    begin: Long,
) {
    // Runs only once revealReady is set, and only the first time. Setting visiblePlayback first
    // makes any later call return here.
    if (!revealReady.value || visiblePlayback.value) return

    visiblePlayback.value = true
    // Reveal only once: mark the cover hidden at the current playback position.
    player.value?.markCoverHidden(position.value)
    // The audio-only path leaves firstImageAtMs unchanged.
    if (audioOnlyReady.value) {
        StartupTrace.event("player_audio_ready", "elapsedMs=${System.nanoTime() / 1_000_000 - begin}")
    } else {
        // begin must be in the same millisecond scale as System.nanoTime() / 1_000_000. For
        // example, if nanoTime is 5_250_000_000 and begin is 5000, the value is 250 ms.
        firstImageAtMs.value = System.nanoTime() / 1_000_000 - begin
        StartupTrace.event("player_first_image", "elapsedMs=${firstImageAtMs.value}")
    }
}

@Composable
private fun PlaybackWindowBody(
    showStartup: Boolean,
    meta: Meta,
    artworkEnabled: Boolean,
    close: () -> Unit,
    status: MutableState<String>,
    window: ComposeWindow,
    windowState: WindowState,
    previousPlacement: MutableState<WindowPlacement>,
) {
    if (!showStartup) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF10151C)) {
            PlaybackWindowContent(close, meta, window, windowState, previousPlacement)
        }
    } else {
        // Keyed on meta and artworkEnabled, so the cache lookup reruns only when either changes.
        // It is null when artwork is off.
        val artwork: ImageBitmap? = remember(meta, artworkEnabled) {
            if (artworkEnabled) posters.cached(meta.background, meta.poster) else null
        }
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            if (artworkEnabled) {
                StartupPresentation(
                    meta.name,
                    artwork,
                    Modifier.fillMaxSize(),
                )
            } else {
                Surface(Modifier.fillMaxSize(), color = Color.Black) { StatusPanel(status) }
            }
            // Declared after the startup content so the Box draws it on top, in the top-left
            // corner, on both branches.
            TextButton(
                onClick = close,
                modifier = Modifier.padding(12.dp),
            ) { Text("Close") }
        }
    }
}

@Composable
private fun StatusPanel(status: MutableState<String>) {
    Box(Modifier.fillMaxSize(), Alignment.Center) { Text(status.value) }
}
