package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import javax.swing.JPanel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.example.aurora.iptv.IptvChannel
import org.example.aurora.iptv.IptvPlaylist

/**
 * Plays [channel] of [playlist] through a loopback bridge into a canvas; leaving the window pauses
 * it. When the bridge meets plain HTTP the playlist has no consent for, [consent] asks for it.
 */
@Composable
internal fun IptvVideo(channel: IptvChannel, playlist: IptvPlaylist, close: () -> Unit, consent: (IptvPlaylist) -> Unit) {
    val (window, windowState) = LocalPlayerWindow.current
    val player = remember { mutableStateOf<NativePlayer?>(null) }
    val bridge = remember { mutableStateOf<IptvPlaybackBridge?>(null) }
    val paused = remember { mutableStateOf(false) }
    val attached = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val canvas = remember { Canvas().apply { background = Color.BLACK } }
    val panel = remember { JPanel(BorderLayout()).apply { background = Color.BLACK; add(canvas, BorderLayout.CENTER) } }
    DisposableEffect(window) {
        val listener = IptvVideoWindowListener(window, player, paused)
        window.addWindowListener(listener)
        IptvVideoDisposable(window, listener, windowState, windowState.placement, player, bridge)
    }
    // Starts once the canvas is on screen, since the player draws into its native window; composed
    // only from then on, so a single bridge and player start for the channel.
    if (attached.value) LaunchedEffect(Unit) {
        try {
            val proxy = loadPlaybackBridge(channel, playlist).also { bridge.value = it }
            val native = withContext(Dispatchers.IO) { createNativePlayer(proxy) }.also { player.value = it }
            native.attach(canvas)
            playNative(native)
            // Only the bridge sees a refusal for want of consent; the player just gets no stream.
            while (!proxy.consentRequired) delay(500)
            consent(playlist)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = failure.message ?: failure.javaClass.simpleName
        }
    }
    PlayerSurface(
        video = panel,
        visible = true,
        modifier = Modifier.fillMaxSize(),
        attached = { attached.value = true },
        top = {
            Surface(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(close, Modifier.focusRing()) { Text("Fechar") }
                    Text(channel.name, Modifier.weight(1f), maxLines = 1)
                    TextButton({ paused.value = !paused.value; player.value?.pause(paused.value) }, Modifier.focusRing(), enabled = player.value != null) {
                        Text(if (paused.value) "Continuar" else "Pausar")
                    }
                }
            }
        },
        bottom = {
            Surface(Modifier.fillMaxSize()) { Text(error.value ?: channel.group, Modifier.padding(16.dp)) }
        },
    )
}
