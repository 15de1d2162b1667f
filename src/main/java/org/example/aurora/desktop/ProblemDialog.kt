/*
 * Shows a form in an in-app dialog for reporting a playback problem. The user picks a category
 * chip, then an issue chip from that category, optionally types a comment, and sends. Selection,
 * comment, busy flag and error text are remembered Compose state shared by the chips, text field
 * and button. Sending launches a coroutine that passes the choices and the given position,
 * duration, subtitle and offset to service.problem. Success closes the dialog, failure shows an
 * error, and while busy every control is disabled and dismissal is ignored.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.example.aurora.addons.Subtitle

@Composable
fun ProblemDialog(
    service: PlaybackService,
    position: Long,
    duration: Long,
    subtitle: Subtitle?,
    offset: Long,
    close: () -> Unit
) {
    // Keys must match every category chip value below, because getValue throws for a missing key.
    // The first pair of each list is the default issue for that category; the first string is sent
    // to the service, and the second is shown.
    val options = mapOf(
        "subtitles" to listOf("missing" to "Não existem", "sync" to "Não estão sincronizadas", "translation" to "Tradução incorreta", "language" to "Idioma incorreto", "other" to "Outro"),
        "audio" to listOf("missing" to "Sem som", "language" to "Não é o áudio original", "sync" to "Fora de sincronização", "distorted" to "Som distorcido", "other" to "Outro"),
        "video" to listOf("buffering" to "Para muitas vezes", "quality" to "Má qualidade", "black" to "Imagem preta", "other" to "Outro")
    )
    var category by remember { mutableStateOf("subtitles") }
    // Starts as "missing", the first "subtitles" entry, so the initial issue belongs to the
    // initial category.
    var issue by remember { mutableStateOf("missing") }
    var comment by remember { mutableStateOf("") }
    // True from the click until the send coroutine ends; it blocks double sends and dismissal.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Outside dismissal is ignored while a send runs, so the coroutine's close() is the only exit
    // then.
    InAppDialog({ if (!busy) close() }, "Comunicar problema") {
        MaterialTheme(darkColorScheme()) {
            Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("O que aconteceu?", style = MaterialTheme.typography.headlineSmall)
                    // Picking a category also resets issue to that list's first value, for example
                    // "audio" gives "missing" and "video" gives "buffering". Without this, a value
                    // like "translation" could remain selected under a category that has no such
                    // chip.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(
                            "subtitles" to "Legendas",
                            "audio" to "Áudio",
                            "video" to "Vídeo"
                        ).forEach { (v, label) ->
                            FilterChip(
                                selected = category == v,
                                onClick = {
                                    category = v
                                    issue = options.getValue(v).first().first
                                },
                                label = { Text(label) },
                                modifier = Modifier.focusRing(),
                                enabled = !busy
                            )
                        }
                    }
                    // Rebuilt from the current category, so exactly one chip shows selected when
                    // issue is in that list.
                    options.getValue(category).forEach { (value, label) ->
                        FilterChip(
                            selected = issue == value,
                            onClick = { issue = value },
                            label = { Text(label) },
                            modifier = Modifier.focusRing(),
                            enabled = !busy
                        )
                    }
                    // Typed or pasted text is cut to its first 500 characters.
                    OutlinedTextField(
                        comment,
                        { comment = it.take(500) },
                        modifier = Modifier.focusRing().fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Comentário (opcional)") }
                    )
                    // Appears only after a failed send.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Enabled only when idle. Choosing "other" also needs a comment that is not
                    // blank, so a comment of only spaces keeps the button disabled.
                    Button(
                        {
                            // Set before launch so the button disables on this click and a second
                            // click cannot start another send.
                            busy = true
                            scope.launch {
                                try {
                                    service.problem(
                                        category,
                                        issue,
                                        comment,
                                        position,
                                        duration,
                                        subtitle,
                                        offset
                                    )
                                    close()
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: Exception) {
                                    // Assigns the remembered error state, not an exception
                                    // variable.
                                    error = "Não foi possível enviar. Tenta novamente."
                                } finally {
                                    // Runs on success, failure and cancellation alike, so the
                                    // controls never stay disabled.
                                    busy = false
                                }
                            }
                        },
                        Modifier.focusRing(),
                        enabled = !busy && (issue != "other" || comment.isNotBlank())
                    ) { Text(if (busy) "A enviar…" else "Enviar") }
                }
            }
        }
    }
}
