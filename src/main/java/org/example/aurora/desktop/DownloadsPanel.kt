/*
 * Shows the downloads that belong to one owner, taken from the store provided through
 * LocalDownloads, and lets the user play, pause, resume or remove each one. Entries and
 * per-download speeds are collected as Compose state, so the list recomposes whenever the store's
 * flows emit. Playing a completed item opens a PlaybackWindow whose only source is the saved file,
 * and closing that window clears the playing state. Failures from resume or remove are caught and
 * shown as a message above the list.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Stream
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice

/**
 * Reading this without a provider throws, so DownloadsPanel must be composed inside a provider
 * that supplies a DesktopDownloads.
 */
internal val LocalDownloads = staticCompositionLocalOf<DesktopDownloads> { error("Downloads unavailable") }
@Composable fun DownloadsPanel(owner: String, member: MemberClient, managed: Boolean) {
    val store = LocalDownloads.current
    val entries by store.entries.collectAsState()
    val speeds by store.speeds.collectAsState()
    var playing by remember { mutableStateOf<SavedVideo?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // These are read on each recomposition, and the resume lambda keeps the values from the
    // composition that built it, for comparison with the member's values when the store invokes
    // the check.
    val startedToken = member.token
    val startedProfile = member.profileId
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Os teus downloads", style = MaterialTheme.typography.headlineMedium)
        message?.let { Text(it) }
        if (entries.none { it.owner == owner }) Text("Guarda um vídeo a partir da ficha de um filme ou episódio.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Rows are keyed by id so each card keeps its identity when entries change order; ids
            // must be unique within one owner's list.
            items(entries.filter { it.owner == owner }, key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // When a video is attached, a suffix such as " · T2 E5" is appended to the
                        // title.
                        Text("${item.meta.name}${item.video?.let { " · T${it.season} E${it.episode}" }.orEmpty()}", style = MaterialTheme.typography.titleMedium)
                        Text(
                            when (item.status) {
                                "complete" -> "Disponível neste dispositivo"; "downloading" -> "A transferir"; "queued" -> "Em fila"
                                "preparing" -> "A verificar fonte…"; "paused" -> "Em pausa"; else -> "Não concluído"
                            }
                        )
                        if (item.status != "complete") {
                            LinearProgressIndicator(
                                progress = { if (item.total > 0) (item.received.toFloat() / item.total).coerceIn(0f, 1f) else 0f },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // Integer division truncates, so 1_999_999 bytes shows as 1 MB; an id
                            // with no speed entry shows 0.00 MB/s.
                            Text(
                                "${item.received / 1_000_000} / ${item.total / 1_000_000} MB · ${"%.2f".format((speeds[item.id] ?: 0L) / 1_000_000.0)} MB/s",
                            )
                        }
                        if (item.note.isNotBlank()) Text(item.note)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            if (item.status == "complete") Button({ playing = item }, Modifier.focusRing()) { Text("Reproduzir") }
                            // Resuming is only allowed while the member session that opened this panel is still the active one
                            if (item.status in setOf("paused", "failed") && item.sourceStream != null && item.sourceAddon != null && (owner == "base" || managed))
                                // The check is true for the base owner; otherwise a token must
                                // have existed at composition, token and profile must be
                                // unchanged, and owner must equal "userId/profileId".
                                OutlinedButton({ runCatching { store.resume(item) { owner == "base" || (startedToken != null && member.token == startedToken && member.profileId == startedProfile && "${member.userId}/$startedProfile" == owner) } }
                                    .onFailure { message = "Não foi possível retomar. Volta à ficha para escolher outra fonte." } }, Modifier.focusRing()) { Text("Retomar") }
                            // Active states offer Pause; every other status, including complete,
                            // paused and failed, offers Remove instead.
                            if (item.status in setOf("queued", "preparing", "downloading")) OutlinedButton({ store.pause(item.id) }, Modifier.focusRing()) {
                                Text(
                                    "Pausar"
                                )
                            }
                            else TextButton({
                                runCatching { store.remove(item) }.onFailure { message = "Não foi possível remover o download." }
                            }, Modifier.focusRing()) { Text("Remover") }
                        }
                    }
                }
            }
        }
    }
    playing?.let { item ->
        val source = ResolvedSource.Direct(store.file(item).toUri().toString(), item.subtitles)
        PlaybackWindow(
            item.meta, item.video, emptyList(),
            listOf(SourceChoice(Addon("https://addons.example/atlas/manifest.json", Manifest("local", "1.0.0", "Downloads", "", listOf(item.meta.type), emptyList(), emptyList())), Stream("Download"), source)),
            member, managed, owner, null,
        ) { playing = null }
    }
}
