/*
 * Composable that shows a title's sources, with all its state remembered per title and episode
 * key. A LaunchedEffect runs SourceDiscovery over the installation's add-ons, plus member-service
 * lookups on managed installations. Each snapshot goes to applySnapshot and then to
 * updatePrefetch. Choosing a source sets the playing list, which composes PlaybackWindow. A
 * download is enqueued with a guard that checks the member's credential and profile again.
 * sourceLabel builds the one-line text used by both the quality groups and the single rows.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.nio.file.Path
import java.util.concurrent.CancellationException
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Meta
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.addons.Video
import org.example.aurora.downloads.downloadCandidates
import org.example.aurora.player.DiscoveryServices
import org.example.aurora.player.QualitySources
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.SourceDiscovery
import org.example.aurora.player.SourceResolver

/**
 * The sources of a title or episode. Discovery runs through the enabled add-ons and, on managed
 * installations, the member service (proven favourites, dubbed audio, ignored torrents), whose
 * quality groups come first. A group or a single source plays in the player window, or downloads.
 */
@Composable
fun Sources(installation: Installation, member: MemberClient, meta: Meta, video: Video?) {
    // Read during composition, so download() uses the downloads instance of the current
    // composition.
    val downloads = LocalDownloads.current
    // Nested pair of type, id and video id. Opening another episode changes only video?.id, yet
    // that still resets every remember(key) below.
    val key = meta.type to meta.id to video?.id
    // Each remembered state starts empty for a new key, so no stale sources from the previous
    // title show.
    val choices = remember(key) { mutableStateOf(emptyList<SourceChoice>()) }
    val dubbed = remember(key) { mutableStateOf(emptyList<SourceChoice>()) }
    val groups = remember(key) { mutableStateOf(emptyList<QualitySources>()) }
    val failure = remember(key) { mutableStateOf(false) }
    val loading = remember(key) { mutableStateOf(true) }
    val message = remember(key) { mutableStateOf<String?>(null) }
    // While this is non-null, PlaybackWindow is composed with these candidates.
    val playing = remember(key) { mutableStateOf<List<SourceChoice>?>(null) }
    val warmed = remember(key) { mutableStateOf<SpeculativeLease?>(null) }
    // Prefetched leases sit where the player keeps its torrents, so it can adopt one.
    val prefetch = remember(key) {
        // Stays null when speculative sources are off; every later use calls it with ?. or passes
        // it through.
        if (speculativeSourcesEnabled()) SpeculativeSources(Path.of(System.getProperty("java.io.tmpdir"), "aurora-playback")) else null
    }
    // Keyed on prefetch, so it re-runs when a new key brings a new prefetch instance.
    DisposableEffect(prefetch) { SourcesDisposeEffect(prefetch, warmed) }
    // The member's token and profile when the sources were asked for; the managed services and
    // downloads act only while they hold.
    val credential = remember(key) { if (installation.managed) member.token else null }
    // Remembered like the credential, so a later profile switch shows up as a mismatch and does
    // not change this value.
    val profile = remember(key) { member.profileId }
    // Not remembered: it combines the current userId with the remembered profile. For example,
    // user "u1" with profile "p2" gives "u1/p2", and unmanaged installations share "base".
    val owner = if (installation.managed) "${member.userId}/$profile" else "base"
    // A change of key or of the add-on list cancels the running discovery and starts a new one.
    LaunchedEffect(key, installation.addons) {
        // The add-on list can change without the key changing, and then the remembered states are
        // not reset, so these flags are reset here.
        loading.value = true
        failure.value = false
        // Null services make discovery use the add-ons alone. For a movie, video is null, so the
        // member calls get a Video built from the meta id.
        val services = if (!installation.managed) null else DiscoveryServices(
            proven = { collectProvenSources(meta, video ?: Video(meta.id), member, credential, profile) },
            inventory = { fetchDubbedChoices(meta, video ?: Video(meta.id), installation, member, credential, profile) },
            excludeIgnored = { rows -> excludeIgnoredTorrents(rows, member, credential, profile) },
        )
        try {
            // The callback may run several times, once per snapshot, so the lists fill in as
            // results arrive.
            SourceDiscovery(SourceResolver(AddonClient(UrlPolicy(false)))).discover(installation.addons, meta, video, services) { snapshot ->
                applySnapshot(snapshot, choices, dubbed, groups, failure, loading)
                // Runs after applySnapshot, so it reads the groups that snapshot just set.
                updatePrefetch(prefetch, groups)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the effect is not shown as a failure.
            throw cancelled
        } catch (_: Exception) {
            // Any other error replaces the progress bar with the failure text; the lists keep
            // their earlier values.
            failure.value = true
            loading.value = false
        }
    }
    playing.value?.let { candidates ->
        PlaybackWindow(meta, video, installation.addons, candidates, member, installation.managed, owner, warmed.value) {
            // Closing the window clears playing, which removes PlaybackWindow from the
            // composition.
            playing.value = null
        }
    }
    // A prefetched lease is chosen once, when a source is opened.
    fun play(candidates: List<SourceChoice>) {
        // The lease is chosen before playing is set, so PlaybackWindow gets it on its first
        // composition.
        warmed.value = prefetch?.choose(candidates)
        playing.value = candidates
    }
    fun download(candidates: List<SourceChoice>) {
        // runCatching turns any exception from enqueue into the failure message and does not crash
        // the composable.
        runCatching {
            // Since && binds tighter than ||, unmanaged installations always pass. Managed ones
            // pass only while the token and profile still equal the ones remembered for this key.
            downloads.enqueue(owner, { !installation.managed || member.token == credential && member.profileId == profile }, meta, video, candidates, installation.addons)
        }.onSuccess { message.value = "Adicionado aos downloads." }
            .onFailure { message.value = "Não foi possível iniciar o download." }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Fontes", style = MaterialTheme.typography.titleMedium)
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (failure.value) Text("Não foi possível obter fontes. Tenta novamente.", color = MaterialTheme.colorScheme.error)
        message.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The groups are not checked here: this text shows only when both the dubbed and the plain
        // lists are empty.
        if (!loading.value && !failure.value && choices.value.isEmpty() && dubbed.value.isEmpty()) {
            Text("Sem fontes para este título.")
            AvailabilityControl(meta, video)
        }
        // Quality groups render above the single rows.
        groups.value.forEach { group ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(group.quality.label, style = MaterialTheme.typography.titleSmall)
                        Text(
                            group.candidates.joinToString(" · ") { sourceLabel(it) },
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The whole group goes to the player as its candidate list, not just one
                    // source.
                    TextButton({ play(group.candidates) }, Modifier.focusRing()) { Text("Ver") }
                    // The group's quality label goes to downloadCandidates along with the original
                    // language and the managed flag.
                    TextButton({ download(downloadCandidates(group.candidates, meta.originalLanguage, group.quality.label, installation.managed)) }, Modifier.focusRing()) { Text("Download") }
                }
            }
        }
        (dubbed.value + choices.value).forEach { choice ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Dubbed choices come first because of the list concatenation above.
                Text(sourceLabel(choice), Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                OutlinedButton({ play(listOf(choice)) }, Modifier.focusRing()) { Text("Ver") }
                // A single source has no group, so "auto" is passed as its quality label.
                TextButton({ download(downloadCandidates(listOf(choice), meta.originalLanguage, "auto", installation.managed)) }, Modifier.focusRing()) { Text("Download") }
            }
        }
    }
}

// One line per source: where it comes from, its own label, and its proven or dubbed mark.
private fun sourceLabel(choice: SourceChoice): String =
    listOfNotNull(
        choice.addon.manifest.name,
        choice.stream.name ?: choice.stream.title,
        "comprovada".takeIf { choice.proven },
        "dobrada (${choice.audioLanguage})".takeIf { choice.audioLanguage != null },
    ).joinToString(" · ")
