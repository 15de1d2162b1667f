/*
 * Keeps each profile's watch progress in a DPAPI-encrypted JSON file, exposes it as a state flow,
 * and shows it as a "continue watching" row of cards. A profile with an attached
 * DesktopLibrarySync, or with its own library file, records through that sync, and its progress is
 * then merged back into the shared list. Other profiles write straight to the file. Each change
 * goes through write, which persists before it publishes to entries. Clicking a card looks up the
 * saved resume source off the UI thread, then opens either the player or the title page.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.sun.jna.platform.win32.Crypt32Util
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.addons.protocolJson
import org.example.aurora.iptv.iptvId
import org.example.aurora.player.ResumeSourceStore
import org.example.aurora.player.ResumeTorrent
import org.example.aurora.player.SourceChoice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WatchHistory(private val path: Path) {
    // Resume sources are kept next to the history file, encrypted with DPAPI.
    private val resumeSources = ResumeSourceStore(
        path.resolveSibling("resume-sources.dpapi").toFile(),
        Crypt32Util::cryptProtectData,
        Crypt32Util::cryptUnprotectData,
    )
    /**
     * Loaded once at construction: a missing file gives an empty list, and a file of 4 MiB or more
     * fails the require and throws from the constructor.
     */
    val entries = MutableStateFlow(
        if (Files.exists(path)) {
            require(Files.size(path) < 4 * 1024 * 1024)
            protocolJson.decodeFromString<List<WatchEntry>>(
                Crypt32Util.cryptUnprotectData(Files.readAllBytes(path)).decodeToString()
            )
        } else emptyList()
    )
    /**
     * A concurrent map because attach is not synchronized, while record, remove and reflect are.
     */
    private val synchronizedProfiles = ConcurrentHashMap<String, DesktopLibrarySync>()

    /**
     * Gives the row, with the saved title and video, paired with the saved choice, only when that
     * choice still resolves against the given addons and the saved video id equals the row's (both
     * null for a movie).
     */
    fun resumeSource(row: WatchEntry, addons: List<Addon>): Pair<WatchEntry, SourceChoice>? =
        resumeSources.get(row.key)?.let { saved ->
            saved.choice(addons)
                ?.takeIf { saved.video?.id == row.video?.id }
                ?.let { row.copy(meta = saved.restoreTitle(row.meta), video = saved.video) to it }
        }

    /**
     * Nothing is stored when capture returns null; the key comes from a WatchEntry built only for
     * that purpose, with position and duration zero.
     */
    fun rememberSource(owner: String, meta: Meta, video: Video?, choice: SourceChoice, index: Int?) {
        ResumeTorrent.capture(choice, video, index, meta.imdb_id)?.let {
            resumeSources.put(
                WatchEntry(owner, meta, video, position = 0, duration = 0).key,
                it,
            )
        }
    }

    /**
     * Replaces any sync already held for that owner, including one created lazily by syncFor.
     */
    fun attach(sync: DesktopLibrarySync) {
        synchronizedProfiles[sync.owner] = sync
    }

    @Synchronized
    fun reflect(owner: String, rows: List<WatchEntry>) {
        // The attached sync's progress wins over the rows passed in. This owner's rows go first,
        // then other owners' rows; with 150 own rows and 100 others, take(200) keeps all 150 plus
        // the first 50 others.
        val progress = synchronizedProfiles[owner]?.state?.value?.progress ?: rows
        val merged = progress + entries.value.filterNot { it.owner == owner }
        write(merged.take(200))
    }

    /**
     * Returns a cached sync when there is one. "base" never gets one, and any other owner only
     * when its library file exists. A sync created here is cached, so later calls reuse it.
     */
    private fun syncFor(owner: String): DesktopLibrarySync? {
        synchronizedProfiles[owner]?.let { return it }
        if (owner == "base") return null
        val file = path.parent.resolve("library-${iptvId(owner)}.dpapi")
        if (!Files.exists(file)) return null
        // Local-only sync: the remote side always reports offline.
        return DesktopLibrarySync(file, owner, { "" }) { throw IOException("offline") }
            .also { synchronizedProfiles[owner] = it }
    }

    @Synchronized
    fun record(owner: String, meta: Meta, video: Video?, position: Long, duration: Long) {
        // Progress below 3000 or with a non-positive duration is dropped without saving.
        if (position < 3_000 || duration <= 0) return
        // The stored meta drops its videos and keeps at most 1,000 description characters, which
        // keeps the file under write's size limit.
        val entry = WatchEntry(
            owner,
            meta.copy(videos = emptyList(), description = meta.description.take(1_000)),
            video,
            position,
            duration,
        )
        syncFor(owner)?.let {
            it.record(entry)
            // Calling reflect here re-enters the same monitor, which @Synchronized allows, and it
            // republishes the sync's progress for this owner.
            reflect(owner, it.state.value.progress)
            return
        }
        // Newest first: any older entry with the same key is dropped, then the list is capped at
        // 200.
        write((listOf(entry) + entries.value.filterNot { it.key == entry.key }).take(200))
    }

    @Synchronized
    fun remove(row: WatchEntry) {
        syncFor(row.owner)?.let {
            it.remove(row)
            reflect(row.owner, it.state.value.progress)
            return
        }
        write(
            entries.value.filterNot {
                // Matches on owner, meta id and type only, so every episode of a series is removed
                // for that owner, not just row.video.
                it.owner == row.owner && it.meta.id == row.meta.id && it.meta.type == row.meta.type
            },
        )
    }

    private fun write(rows: List<WatchEntry>) {
        val bytes = protocolJson.encodeToString(rows).toByteArray()
        // Checks the plain JSON size. The constructor checks the encrypted file against 4 MiB.
        require(bytes.size < 3 * 1024 * 1024)
        // The file is replaced before entries changes, so a failed require or write leaves the
        // published list as it was.
        atomicWrite(path, Crypt32Util.cryptProtectData(bytes))
        entries.value = rows
    }

    /**
     * Uses the first entry matching owner, title and video id; gives 0 when there is none or it
     * cannot be continued.
     */
    fun position(owner: String, meta: Meta, video: Video?): Long =
        entries.value.firstOrNull {
            it.owner == owner && it.meta.id == meta.id && it.meta.type == meta.type && it.video?.id == video?.id
        }?.takeIf { it.canContinue }?.position ?: 0
}

/**
 * No default: reading it without a provider throws.
 */
val LocalHistory: ProvidableCompositionLocal<WatchHistory> = staticCompositionLocalOf {
    error("History unavailable")
}

@Composable
fun ContinueWatching(
    owner: String,
    installation: Installation,
    member: MemberClient,
    openTitle: (WatchEntry) -> Unit
) {
    val history = LocalHistory.current
    val rows by history.entries.collectAsState()
    val scope = rememberCoroutineScope()
    val failed = remember { mutableStateOf(false) }
    val resuming = remember { mutableStateOf<Pair<WatchEntry, SourceChoice>?>(null) }
    val opening = remember { mutableStateOf(false) }
    // While a resume pair is set, the player window is shown; its close callback clears the pair,
    // which allows new clicks again.
    resuming.value?.let { (row, choice) ->
        PlaybackWindow(
            row.meta,
            row.video,
            installation.addons,
            listOf(choice),
            member,
            installation.managed,
            owner,
        ) {
            resuming.value = null
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Continuar a ver", style = MaterialTheme.typography.headlineMedium)
        if (failed.value) Text("Não foi possível concluir o pedido. Tenta novamente.")
        // Only this owner's entries that can still be continued become cards.
        val visible = rows.filter { it.owner == owner && it.canContinue }
        if (visible.isEmpty()) Text("Os vídeos que começares a ver aparecem aqui.")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Keyed by WatchEntry::key, so a card's state follows its entry when the list
            // reorders.
            items(visible, key = WatchEntry::key) { row ->
                Card(onClick = ResumeWatchEntry(row, scope, opening, resuming, installation, member, openTitle, history, failed), modifier = Modifier.width(200.dp)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row {
                            // Removes this entry from history; an error only raises the failed flag.
                            TextButton(onClick = ContinueWatchingRemove(scope, history, row, failed), modifier = Modifier.focusRing()) {
                                Text("×", fontWeight = FontWeight.Bold)
                            }
                        }
                        Poster(row.meta.poster, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
                        // The episode title is used unless it is null or blank, then the series
                        // name.
                        Text(row.video?.title?.ifBlank { null } ?: row.meta.name, style = MaterialTheme.typography.titleMedium)
                        Text(watchLabel(row), style = MaterialTheme.typography.bodySmall)
                        LinearProgressIndicator(ProgressFraction(row), Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/**
 * Opens the saved source of [row] in the player, or its title page when none can be used.
 */
internal fun continueWatchingResume(
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    resuming: MutableState<Pair<WatchEntry, SourceChoice>?>,
    installation: Installation,
    member: MemberClient,
    openTitle: (WatchEntry) -> Unit,
    history: WatchHistory,
    failed: MutableState<Boolean>,
    row: WatchEntry,
) {
    // Ignores clicks while a lookup is running or a player is open, so only one resume runs at a
    // time.
    if (!opening.value && resuming.value == null) {
        opening.value = true
        scope.launch {
            try {
                // The saved-source lookup runs on the IO dispatcher, away from the composition
                // thread.
                val saved = withContext(Dispatchers.IO) {
                    ContinueWatchingResumeSaved(history, row, installation)()
                }
                val choice = saved?.second
                // Without a usable saved source, fall back to the title page.
                if (choice == null ||
                    installation.managed &&
                    managedChoices(member, listOf(choice)).isEmpty()
                ) {
                    openTitle(row)
                } else resuming.value = saved
            } catch (error: CancellationException) {
                // Rethrown so that leaving the composition cancels normally instead of setting
                // failed.
                throw error
            } catch (_: Exception) {
                failed.value = true
            } finally {
                // Cleared on success, failure and cancellation alike, so the cards accept clicks
                // again.
                opening.value = false
            }
        }
    }
}

// The title and, for an episode, its season and episode.
private fun watchLabel(row: WatchEntry): String =
    row.video?.let { "${row.meta.name} · T${it.season} · E${it.episode}" } ?: row.meta.name
