/*
 * Shows a modal form for excluding the current torrent through the playback service, with a fixed
 * reason and an optional note. The form state lives in remembered Compose state. The confirm
 * button runs a coroutine that sends the combined text to `service.ignore` and then calls
 * `ignored`. A failure instead leaves the dialog open with an error message. While that call runs,
 * `busy` disables every control and blocks closing.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun IgnoreTorrentDialog(
    service: PlaybackService,
    close: () -> Unit,
    ignored: () -> Unit,
) {
    // The default must equal one of the chip labels exactly, so that one chip starts selected;
    // selection is by string equality.
    var reason by remember { mutableStateOf("Má qualidade de imagem") }
    var note by remember { mutableStateOf("") }
    // Set only inside the save coroutine and cleared in its finally block, so controls are
    // disabled for as long as the request runs.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The dialog cannot be dismissed while the request is running.
    InAppDialog({ if (!busy) close() }, "Ignorar este torrent", 460.dp, 460.dp) {
        MaterialTheme(colorScheme = darkColorScheme()) {
            Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Ignorar este torrent", style = MaterialTheme.typography.titleLarge)
                    Text("Deixará de ser escolhido por todos os clientes. Podes voltar a permiti-lo no painel de administração.")
                    // These chips act as a single choice: clicking one replaces `reason`, so only
                    // one can match at a time.
                    listOf("Má qualidade de imagem", "Publicidade no vídeo", "Conteúdo incorreto", "Outro motivo").forEach { choice ->
                        FilterChip(selected = reason == choice, onClick = { reason = choice }, label = { Text(choice) },
                            modifier = Modifier.focusRing(), enabled = !busy)
                    }
                    // Input is cut to its first 300 characters, so pasted longer text is truncated
                    // rather than rejected.
                    OutlinedTextField(value = note, onValueChange = { note = it.take(300) }, modifier = Modifier.focusRing(),
                        enabled = !busy, label = { Text("Nota (opcional)") })
                    // Appears only after a failed save and is cleared when the next attempt
                    // starts.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        TextButton(onClick = close, enabled = !busy, modifier = Modifier.focusRing()) { Text("Cancelar") }
                        Button(
                            onClick = {
                                scope.launch {
                                    busy = true
                                    error = null
                                    try {
                                        // For example, "Outro motivo" with note "spam" sends
                                        // "Outro motivo: spam"; a blank or whitespace-only note
                                        // sends the reason alone.
                                        val text = if (note.isBlank()) reason else "$reason: $note"
                                        service.ignore(text)
                                        // Reached only if `ignore` returns normally; on an
                                        // exception the caller is not notified and the dialog
                                        // stays open.
                                        ignored()
                                    } catch (cause: CancellationException) {
                                        // Rethrown so that cancelling the scope, for example when
                                        // the dialog leaves composition, ends the coroutine
                                        // instead of showing the save error.
                                        throw cause
                                    } catch (_: Exception) {
                                        error = "Não foi possível guardar. Tenta novamente."
                                    } finally { busy = false }
                                }
                            },
                            modifier = Modifier.focusRing(), enabled = !busy,
                        ) { Text(if (busy) "A guardar…" else "Ignorar torrent") }
                    }
                }
            }
        }
    }
}
