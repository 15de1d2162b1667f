/*
 * Runs a local comparison test against one torrent whose hash comes from the local configuration.
 * The entry banner builds a source choice for that torrent and checks whether managed selection
 * would still pick it. On a button press it hands a launch to playback. LocalReferencePlayback
 * claims the shared playback host and installs LocalReferenceContent as its content. That content
 * drives a LocalReferenceSession rendering into an AWT canvas inside a Swing panel, with status
 * flowing back into Compose state and failures shown and reported rather than thrown.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import java.util.concurrent.CancellationException
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.example.aurora.addons.Stream
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.TorrentRequest

@Composable
internal fun LocalReferenceEntry(installation: Installation, member: MemberClient) {
    // Returns before any state or effect is set up when no configuration exists, so no banner is
    // drawn.
    val config = remember { LocalReferenceConfig.configured() } ?: return
    // Uses file index 0, matching the reference stream's fileIdx below. Direct mode skips both
    // managed selection and the proof check.
    val autoDirect = remember { config.direct(config.value("hash"), 0) }
    // Set by the first button press; in direct mode it then disables the button, so that mode
    // launches only once per composition.
    var consumed by remember { mutableStateOf(false) }
    var choice by remember { mutableStateOf<SourceChoice?>(null) }
    var launch by remember { mutableStateOf<LocalReferenceLaunch?>(null) }
    var notDefault by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("A preparar a comparação…") }

    // Reruns whenever the add-on list, token or profile changes, rebuilding the choice; a
    // cancelled earlier run is rethrown below instead of shown as a failure.
    LaunchedEffect(installation.addons, member.token, member.profileId) {
        try {
            // Only the first enabled add-on is used; with none enabled, the error message becomes
            // the status text.
            val addon = installation.addons.firstOrNull { it.enabled }
                ?: error("Ativa um add-on para continuar.")
            val reference = Stream(
                title = "1080p · comparação",
                infoHash = config.value("hash"),
                fileIdx = 0,
                behaviorHints = buildJsonObject { put("videoSize", 3_808_117_223L) },
            )
            // An unusable stream becomes an IllegalStateException here, which the generic catch
            // turns into status text.
            val request = checkNotNull(TorrentRequest.from(reference))
            val directChoice = SourceChoice(addon, reference, ResolvedSource.Torrent(request, emptyList()))
            val selected = when {
                // singleOrNull gives null when managed selection drops the single direct choice or
                // returns more than one, which marks the source as not a default pick.
                !installation.managed || autoDirect -> directChoice
                else -> managedChoices(member, listOf(directChoice)).singleOrNull()
            }
            notDefault = selected == null
            // Elvis binds tighter than &&, so only the proof call falls back to false; the check
            // runs only for managed installs outside direct mode, and a timeout after 2 s counts
            // as not proven.
            val eligible = installation.managed && !autoDirect &&
                withTimeoutOrNull(2_000) { LocalReferenceProvenCheck(member, config)() } ?: false
            // proven needs a passing check and a default pick. For example, a managed install
            // whose check passes but whose selection drops the choice ends with proven = false.
            choice = directChoice.copy(proven = eligible && !notDefault)
            // autoDirect is tested first; in that mode selected is always directChoice, so
            // notDefault is false there anyway.
            status = when {
                autoDirect -> "Homem-Aranha: Um Novo Dia · fluxo Stremio · sem regras adicionais de arranque Aurora"
                notDefault -> "Homem-Aranha: Um Novo Dia · reserva preservada · fonte excluída da escolha automática; teste manual"
                else -> "Homem-Aranha: Um Novo Dia · reserva preservada · mesmo torrent"
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            status = error.message ?: "Não foi possível preparar a comparação."
        }
    }

    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text("TESTE LOCAL — AURORA")
                Text(status)
            }
            Button(
                onClick = {
                    consumed = true
                    launch = LocalReferenceLaunch(checkNotNull(choice), excludedFromAutomaticSelection = notDefault)
                },
                enabled = choice != null && !(autoDirect && consumed),
            ) {
                Text(if (autoDirect) "Testar sem regras Aurora" else "Testar torrent do Stremio")
            }
        }
    }
    // Playback is composed only while a launch exists; close clears it, removing
    // LocalReferencePlayback from composition and running its disposal.
    launch?.let {
        LocalReferencePlayback(
            launch = it,
            title = "Homem-Aranha: Um Novo Dia",
            original = "en",
            close = { launch = null },
        )
    }
}

@Composable
internal fun LocalReferencePlayback(
    launch: LocalReferenceLaunch,
    title: String,
    original: String?,
    close: () -> Unit,
) {
    val host = LocalPlaybackHost.current
    // A per-composition identity set as the host's owner and checked on release, so the release
    // names the same owner that claimed the host.
    val owner = remember { Any() }
    // Keeps the lambda current across recompositions, so the host, reading content.value, shows
    // the latest launch and callbacks without rerunning the effect below.
    val content = rememberUpdatedState<@Composable () -> Unit> {
        LocalReferenceContent(launch, title, original, close)
    }
    // Keyed on the host only: a different host is claimed afresh, and the returned disposable runs
    // when this leaves composition or the host changes.
    DisposableEffect(host) {
        host.owner = owner
        host.content = { content.value() }
        LocalReferencePlaybackDisposable(host, owner)
    }
}

@Composable
private fun LocalReferenceContent(
    launch: LocalReferenceLaunch,
    title: String,
    original: String?,
    close: () -> Unit,
) {
    val config = remember { checkNotNull(LocalReferenceConfig.configured()) }
    // The cast throws unless the launch carries a torrent source. The hash with index 0 gives the
    // same direct-mode flag as the entry banner, used here only for the header label.
    val direct = remember { config.direct((launch.choice.source as ResolvedSource.Torrent).request.hash, 0) }
    val session = remember { LocalReferenceSession(config, launch) }
    // Starts hidden and black inside the panel that PlayerSurface shows as its video.
    val canvas = remember { Canvas().apply { background = Color.BLACK; isVisible = false } }
    val panel = remember { JPanel(BorderLayout()).apply { background = Color.BLACK; add(canvas, BorderLayout.CENTER) } }
    // Set to true by PlayerSurface's attached callback and read by the attached-id provider handed
    // to the session.
    val attached = remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("A preparar ensaio local…") }
    var error by remember { mutableStateOf<String?>(null) }
    var paused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the session is released only when this content leaves composition.
    DisposableEffect(Unit) { LocalReferenceContentDisposable(session) }
    LaunchedEffect(session) {
        try {
            // start receives four things: a provider built from the canvas and attached flag, the
            // original value, a status sink writing Compose state, and a layout callback for
            // canvas and panel.
            session.start({ LocalReferenceAttachedIdProvider(canvas, attached)() }, original, { status = it }) { LocalReferenceCanvasLayout(canvas, panel)() }
        } catch (error: CancellationException) {
            throw error
        } catch (failure: Exception) {
            error = "O ensaio não passou: ${failure.message}"
            // The report runs on the IO dispatcher after the error text is set, so the UI shows
            // the failure without waiting for it.
            withContext(Dispatchers.IO) { LocalReferenceFailureReport(session, failure)() }
        }
    }
    PlayerSurface(
        video = panel,
        visible = true,
        modifier = Modifier.fillMaxSize(),
        attached = { attached.value = true },
        top = {
            Surface {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(close) { Text("Fechar") }
                    Text(title, Modifier.weight(1f))
                    Text(if (direct) "Ensaio local · fluxo Stremio sem regras Aurora" else "Ensaio local · reserva preservada")
                }
            }
        },
        bottom = {
            Surface {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // Once set, an error replaces the status line for the rest of this
                    // composition, since nothing clears it.
                    Text(error ?: status)
                    Row {
                        // paused flips before the IO job launches, so the label changes at once
                        // and the job receives the new value; the button enables only after a
                        // first frame while the session runs.
                        TextButton(
                            onClick = {
                                paused = !paused
                                scope.launch(Dispatchers.IO) { LocalReferencePauseToggle(session, paused)() }
                            },
                            enabled = session.firstFrameMs != null && session.running,
                        ) { Text(if (paused) "Continuar" else "Pausar") }
                    }
                }
            }
        },
    )
}
