/*
 * Shows one IPTV channel as a row with an optional logo, its name and group, and a star button
 * that toggles it as a favorite. The logo loads in the background through `produceState` and
 * reloads when the logo or the HTTP setting changes. The button launches a coroutine on the given
 * scope and updates the shared `busy`, `error` and `library` state.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.example.aurora.iptv.IptvChannel
import org.example.aurora.iptv.IptvLibrary
import org.example.aurora.iptv.IptvPlaylist

@Composable
internal fun IptvCardContent(
    channel: IptvChannel,
    playlist: IptvPlaylist,
    logos: Map<Boolean, PosterRepository>,
    scope: CoroutineScope,
    diagnostics: DesktopDiagnosticsHost,
    repo: DesktopIptvRepository,
    library: MutableState<IptvLibrary>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Row(modifier = Modifier.fillMaxSize().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Logo loader is picked by whether the playlist allows plain HTTP
        val logo = produceState<ImageBitmap?>(null, channel.logo, playlist.allowHttp) {
            // If the channel has no logo or the map has no repository for that key, the value
            // stays null and no image is drawn.
            value = channel.logo?.let { logos[playlist.allowHttp]?.load(it) }
        }.value
        if (logo != null) Image(logo, null, Modifier.size(44.dp).padding(end = 8.dp), contentScale = ContentScale.Fit)
        // Weight 1f lets the text column take the remaining width, which pushes the star button to
        // the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(channel.name, maxLines = 2)
            Text(channel.group, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
        IconButton(onClick = { scope.launch {
            busy.value = true
            // The old error is cleared first so a message from an earlier failure does not stay
            // visible after a retry.
            error.value = null
            diagnostics.run(desktopLabel("iptv.playFavorite")) {
                // `runCatching` turns an exception from the toggle into a failed Result instead of
                // letting it escape the coroutine.
                runCatching { repo.toggleFavorite(library.value, channel) }
            }.onSuccess { library.value = it }
                .onFailure { error.value = it.message ?: desktopLabel("iptv.favoriteFailed") }
            // This runs after both success and failure, so the button is enabled again.
            busy.value = false
        } }, Modifier.focusRing(), enabled = !busy.value) {
            // The star updates when `library.value` is replaced with the toggled library.
            Text(if (channel.id in library.value.favorites) "★" else "☆")
        }
    }
}
