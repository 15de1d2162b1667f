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

class WatchHistory(private val path: Path) {
    // Resume sources are kept next to the history file, encrypted with DPAPI.
    private val resumeSources = ResumeSourceStore(
        path.resolveSibling("resume-sources.dpapi").toFile(),
        Crypt32Util::cryptProtectData,
        Crypt32Util::cryptUnprotectData,
    )
    val entries = MutableStateFlow(
        if (Files.exists(path)) {
            // Reading refuses a history file of 4 MiB or more by throwing. Writes are capped
            // lower, at 3 MiB, so a file this class wrote always passes this check.
            require(Files.size(path) < 4 * 1024 * 1024)
            protocolJson.decodeFromString<List<WatchEntry>>(
                Crypt32Util.cryptUnprotectData(Files.readAllBytes(path)).decodeToString()
            )
        } else emptyList()
    )
    private val synchronizedProfiles = ConcurrentHashMap<String, DesktopLibrarySync>()

    fun resumeSource(row: WatchEntry, addons: List<Addon>): Pair<WatchEntry, SourceChoice>? =
        resumeSources.get(row.key)?.let { saved ->
            saved.choice(addons)
                ?.takeIf { saved.video?.id == row.video?.id }
                ?.let { row.copy(meta = saved.restoreTitle(row.meta), video = saved.video) to it }
        }

    fun rememberSource(owner: String, meta: Meta, video: Video?, choice: SourceChoice, index: Int?) {
        ResumeTorrent.capture(choice, video, index, meta.imdb_id)?.let {
            resumeSources.put(
                WatchEntry(owner, meta, video, position = 0, duration = 0).key,
                it,
            )
        }
    }

    fun attach(sync: DesktopLibrarySync) {
        synchronizedProfiles[sync.owner] = sync
    }

    @Synchronized
    fun reflect(owner: String, rows: List<WatchEntry>) {
        // An attached sync's own progress takes precedence over the rows passed in. This owner's
        // rows go first, other owners' rows follow, and the total is capped at 200.
        val progress = synchronizedProfiles[owner]?.state?.value?.progress ?: rows
        val merged = progress + entries.value.filterNot { it.owner == owner }
        write(merged.take(200))
    }

    private fun syncFor(owner: String): DesktopLibrarySync? {
        synchronizedProfiles[owner]?.let { return it }
        // The "base" profile never gets a sync and stays in the shared file.
        if (owner == "base") return null
        val file = path.parent.resolve("library-${iptvId(owner)}.dpapi")
        if (!Files.exists(file)) return null
        // Local-only sync: the remote side always reports offline.
        return DesktopLibrarySync(file, owner, { "" }) { throw IOException("offline") }
            .also { synchronizedProfiles[owner] = it }
    }

    @Synchronized
    fun record(owner: String, meta: Meta, video: Video?, position: Long, duration: Long) {
        if (position < 3_000 || duration <= 0) return
        val entry = WatchEntry(
            owner,
            meta.copy(videos = emptyList(), description = meta.description.take(1_000)),
            video,
            position,
            duration,
        )
        syncFor(owner)?.let {
            it.record(entry)
            reflect(owner, it.state.value.progress)
            return
        }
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
                // Matching by title, not by video, removes every episode of a series.
                it.owner == row.owner && it.meta.id == row.meta.id && it.meta.type == row.meta.type
            },
        )
    }

    private fun write(rows: List<WatchEntry>) {
        val bytes = protocolJson.encodeToString(rows).toByteArray()
        require(bytes.size < 3 * 1024 * 1024)
        // The file is written before memory is updated, so a failed write leaves entries
        // unchanged.
        atomicWrite(path, Crypt32Util.cryptProtectData(bytes))
        entries.value = rows
    }

    fun position(owner: String, meta: Meta, video: Video?): Long =
        entries.value.firstOrNull {
            it.owner == owner && it.meta.id == meta.id && it.meta.type == meta.type && it.video?.id == video?.id
        }?.takeIf { it.canContinue }?.position ?: 0
}

/**
 * Reading this without a provider throws.
 */
val LocalHistory: ProvidableCompositionLocal<WatchHistory> = staticCompositionLocalOf {
    error("History unavailable")
}
