/*
 * Keeps saved videos in a DPAPI-encrypted index and runs their downloads as coroutines, with at
 * most one transfer holding the semaphore at a time. enqueue records or reuses a row, then either
 * probes torrent candidates and streams the best-scoring one, or fetches a direct HTTP file; both
 * write video.part, move it onto video.bin, then try Portuguese subtitles. Every status change
 * goes through update, which rewrites the index and republishes entries. A child coroutine
 * refreshes speeds each second, and pause cancels engine and job, which the catch turns into a
 * paused row.
 */
package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import com.sun.jna.platform.win32.Crypt32Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.OkHttpClient
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Meta
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.addons.Video
import org.example.aurora.addons.protocolJson
import org.example.aurora.downloads.DownloadTracks
import org.example.aurora.downloads.downloadTrackScore
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.SourceResolver
import org.example.aurora.player.SubtitleResolver
import org.example.aurora.player.raceStartup
import org.example.aurora.player.requireStartupAudio
import org.example.aurora.player.subtitleLanguage
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.io.FileOutputStream
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Request
import org.example.aurora.addons.Subtitle
import org.example.aurora.downloads.DownloadSpeed
import org.example.aurora.player.subtitleMimeType

// Onde o download retomado começa: mantém os bytes do parcial se o validador não
// mudou e o tamanho cabe no total; senão trunca o parcial e recomeça do zero.
fun downloadResumeOffset(partial: Path, previous: String, current: String, total: Long): Long {
    // A blank identity or non-positive total throws IllegalArgumentException before the partial is
    // touched.
    require(total > 0 && current.isNotBlank())
    if (!Files.exists(partial)) return 0
    val size = Files.size(partial)
    // Example: a 500-byte partial with an unchanged identity and total 1000 resumes at 500; a
    // changed identity or a 1200-byte partial falls through and is emptied.
    if (previous == current && size <= total) return size
    // Opening with TRUNCATE_EXISTING and closing at once empties the file in place, so the
    // caller's later append starts at byte 0.
    Files.newByteChannel(partial, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { }
    return 0
}

internal class DesktopDownloads(private val root: Path, private val scope: CoroutineScope) {
    /**
     * Written only by save and read only by load, always as DPAPI-protected bytes for the current
     * Windows user.
     */
    private val index = root.resolve("index.dpapi")
    /**
     * Public snapshot of all rows; save replaces it after every successful write, so it mirrors
     * the index.
     */
    val entries = MutableStateFlow(load())
    /**
     * Bytes-per-second samples keyed by row id, added by trackSpeed and removed when the job ends.
     */
    val speeds = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * One permit: a second enqueued job stays "queued" until the running one leaves withPermit.
     */
    private val slots = Semaphore(1)
    /**
     * Keyed by row id; enqueue and remove consult isActive here to refuse duplicate or unsafe
     * operations.
     */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * Holds the torrent being downloaded for a row so pause can cancel it directly.
     */
    private val engines = mutableMapOf<String, DesktopTorrent>()

    private fun load(): List<SavedVideo> {
        if (!Files.exists(index)) return emptyList()
        // Caps the encrypted index at 4 MiB before reading it into memory.
        require(Files.size(index) <= 4L * 1024 * 1024)
        val text = String(Crypt32Util.cryptUnprotectData(Files.readAllBytes(index)))
        return protocolJson.decodeFromString<List<SavedVideo>>(text).map {
            // A round trip through UUID.fromString accepts only the canonical lowercase form, so
            // ids used later as directory names cannot carry separators or "..".
            require(UUID.fromString(it.id).toString() == it.id)
            // No job survives into a new instance (jobs starts empty), so any unfinished row is
            // shown as paused instead of still downloading.
            if (it.status == "complete") it else it.copy(
                status = "paused",
                note = "Transferência interrompida. Seleciona novamente o título para tentar de novo."
            )
        }
    }

    @Synchronized
    private fun save(rows: List<SavedVideo>) {
        val bytes = protocolJson.encodeToString(rows).encodeToByteArray()
        // Refuses to persist more than 3 MiB of JSON; the check throws before the index or entries
        // change.
        require(bytes.size <= 3 * 1024 * 1024)
        atomicWrite(index, Crypt32Util.cryptProtectData(bytes))
        entries.value = rows
    }

    @Synchronized
    private fun update(id: String, change: (SavedVideo) -> SavedVideo) =
        save(entries.value.map { if (it.id == id) change(it) else it })

    fun file(row: SavedVideo): Path {
        // Same canonical-UUID check as load, applied before the id becomes a path segment under
        // root.
        require(UUID.fromString(row.id).toString() == row.id)
        return root.resolve(row.id).resolve("video.bin")
    }
    /**
     * Copies the keys first because pause runs while the map could otherwise be iterated.
     */
    fun cancelAll() = jobs.keys.toList().forEach(::pause)
    /**
     * The engine is cancelled before the job so a blocking read in downloadTorrent is interrupted,
     * not only the coroutine.
     */
    fun pause(id: String) { engines[id]?.cancel(); jobs[id]?.cancel() }
    fun remove(row: SavedVideo) {
        // Throws IllegalStateException while the row's job is running; a finished or absent job
        // passes.
        check(jobs[row.id]?.isActive != true) { "Pausa a transferência antes de remover." }
        val dir = file(row).parent
        if (Files.exists(dir)) Files.walk(dir).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach(Files::delete)
        }
        save(entries.value.filterNot { it.id == row.id })
    }

    fun enqueue(
        owner: String,
        allowed: () -> Boolean,
        meta: Meta,
        video: Video?,
        candidates: List<SourceChoice>,
        addons: List<Addon>,
        report: suspend (Throwable) -> Unit = {}
    ) {
        // Throws at once if the caller disallows downloads, before any row is written.
        check(allowed())
        // A row is the same download when owner, title id and episode id all match; a null video
        // matches only another null video.
        val old = entries.value.find { it.owner == owner && it.meta.id == meta.id && it.video?.id == video?.id }
        if (old?.status == "complete") return
        if (old != null && jobs[old.id]?.isActive == true) return
        // Reusing the old row keeps its id, and so its directory, partial file and saved identity,
        // which is what lets a torrent resume.
        val row = (old?.copy(status = "queued", note = "") ?: SavedVideo(owner = owner, meta = meta, video = video))
        // Removing then appending moves a re-queued row to the end of the list.
        save(entries.value.filterNot { it.id == row.id } + row)
        jobs[row.id] = scope.launch {
            val probes = mutableListOf<DesktopTorrent>()
            var selected: DesktopTorrent? = null
            val transferred = AtomicLong()
            val measuring = AtomicReference<DesktopTorrent?>()
            // Child of the download job, so cancelling the job also stops the meter; finally
            // cancels it explicitly on normal completion.
            val speedJob = launch { trackSpeed(row, measuring, transferred) }
            try {
                slots.withPermit {
                    // Rechecked after acquiring the permit because waiting in the queue can be
                    // long.
                    check(allowed())
                    update(row.id) { it.copy(status = "preparing") }
                    val output = file(row)
                    withContext(Dispatchers.IO) { prepareOutput(output) }
                    val partial = output.resolveSibling("video.part")
                    val choice = candidates.firstOrNull() ?: error("source")
                    if (choice.source is ResolvedSource.Torrent) {
                        // Only torrent candidates are probed, at most 11, each with its own engine
                        // sharing the cache directory.
                        candidates
                            .filter { it.source is ResolvedSource.Torrent }
                            .take(11)
                            .forEach { probes += DesktopTorrent(
                                it,
                                meta.originalLanguage,
                                root.resolve("cache")
                            ) }
                        var score = -1
                        // Long.MAX_VALUE means no probe has succeeded yet, so no comparison
                        // deadline exists.
                        var compareUntil = Long.MAX_VALUE
                        // Probe each torrent and keep the one with the best track score.
                        for (probe in probes) {
                            // Milliseconds left before the comparison window closes; before the
                            // first success it is huge, so the per-probe limit is 100 s.
                            val remaining = compareUntil -
                                    System.nanoTime() / 1_000_000L
                            if (remaining <= 0L) break
                            try {
                                raceStartup(
                                    listOf(probe),
                                    minOf(
                                        100_000L,
                                        remaining
                                    )
                                )
                                val media = checkNotNull(probe.media)
                                val ranked = downloadTrackScore(
                                    meta.originalLanguage,
                                    DownloadTracks(media.portugueseText, media.audio)
                                )
                                // Only a strictly better score replaces the current choice; ties
                                // keep the earlier probe and cancel the new one.
                                if (ranked > score) {
                                    selected?.cancel()
                                    selected = probe; score = ranked
                                    if (compareUntil == Long.MAX_VALUE)
                                        // The 20-second window starts from the first success only,
                                        // not from later improvements.
                                        compareUntil = System.nanoTime() / 1_000_000L + 20_000L
                                } else probe.cancel()
                                // A score of 3 stops probing without waiting for the remaining
                                // candidates.
                                if (score == 3) break
                            } catch (error: CancellationException) {
                                // A probe timing out only drops that probe; any other cancellation
                                // is the job's own and must propagate.
                                if (error is TimeoutCancellationException)
                                    probe.cancel() else throw error
                            }
                            catch (error: Exception) { probe.cancel() }
                        }
                        // If no probe succeeded this throws NullPointerException, which the outer
                        // handler records as a failed download.
                        val active = selected!!
                        engines[row.id] = active
                        // From here trackSpeed reads the engine's own received count.
                        measuring.set(active)
                        val total = active.engine.reportFile()[2].toLong()
                        val request = (active.choice.source as ResolvedSource.Torrent).request
                        // Identity is the lowercased hash, element 0 of reportFile and the total,
                        // joined by colons; it must equal the saved partialIdentity for bytes to
                        // be kept.
                        val identity = request.hash.lowercase() + ":" + active.engine.reportFile()[0] + ":" + total
                        val offset = withContext(Dispatchers.IO) { offsetFor(partial, row, identity, total) }
                        // Free space must exceed only the bytes still missing plus 64 MiB, so a
                        // nearly complete partial needs little room.
                        check(Files.getFileStore(output.parent).usableSpace > total - offset + 64L * 1024 * 1024) { "space" }
                        update(row.id) {
                            // Stores the identity before writing so a later resume can recognise
                            // this partial.
                            it.copy(status = "downloading", received = offset, total = total,
                                sourceStream = active.choice.stream, sourceAddon = active.choice.addon,
                                partialIdentity = identity
                            )
                        }
                        withContext(Dispatchers.IO) {
                            downloadTorrent(partial, offset, total, allowed, active, row)
                        }
                    } else {
                        val source = choice.source as? ResolvedSource.Direct
                            ?: error("unsupported")
                        // Case-insensitive match on .m3u8 or .mpd at the end of the URL or before
                        // a query or fragment, e.g. "list.M3U8?x=1" is rejected.
                        check(!Regex("(?i)\\.(m3u8|mpd)(?:[?#]|$)").containsMatchIn(source.url)) {
                            "streaming_playlist"
                        }
                        val media = NativeVideo.inspect(source.url)
                        // Passes the languages of tracks whose type is 0, with a missing language
                        // as an empty string.
                        requireStartupAudio(
                            meta.originalLanguage,
                            media.tracks.filter { it.type == 0 }.map { it.language.orEmpty() }
                        )
                        withContext(Dispatchers.IO) {
                            downloadDirect(
                                source, output, row, choice,
                                partial, allowed, transferred
                            )
                        }
                    }
                    // A pause or permission change arriving as the transfer ends still stops the
                    // job before subtitles and the final move.
                    check(allowed()); currentCoroutineContext().ensureActive()
                    val local = mutableListOf<Subtitle>()
                    // Subtitles are best-effort: errors from the resolver are swallowed, and each
                    // file download returns a Result that is ignored.
                    try {
                        val resolver = SubtitleResolver(AddonClient(UrlPolicy(false)))
                        val subs = resolver.find(addons, meta, video)
                            .filter { subtitleLanguage(it.lang).startsWith("pt") }
                            .take(4)
                        val http = OkHttpClient.Builder()
                            .callTimeout(15, TimeUnit.SECONDS)
                            .followRedirects(false).build()
                        subs.forEachIndexed { i, sub ->
                            withContext(Dispatchers.IO) { downloadSubtitle(http, sub, output, i, local) }
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Subtitle failures don't fail the download.
                    }
                    // The move happens only after the data has been synced, so video.bin appears
                    // only with the full content.
                    withContext(Dispatchers.IO) { finishDownload(partial, output) }
                    // The recorded size is read from the moved file rather than from the transfer
                    // counters.
                    update(row.id) { it.copy(status = "complete", received = Files.size(output), subtitles = local) }
                }
            } catch (error: CancellationException) {
                // NonCancellable lets the index write run even though this coroutine is already
                // cancelled.
                withContext(NonCancellable) {
                    val latest = entries.value.find { it.id == row.id }
                    // Skips downgrading a row that already reached complete before the
                    // cancellation arrived.
                    if (latest?.status != "complete") {
                        markCancelled(row)
                    }
                }
                // Rethrowing keeps the job in the cancelled state instead of completing normally.
                throw error
            }
            catch (error: Exception) {
                // Any non-cancellation error, including failed checks, marks the row failed and is
                // handed to report.
                update(row.id) { it.copy(status = "failed", note = "Não foi possível concluir. Tenta outra qualidade ou fonte.") }
                report(error)
            } finally {
                speedJob.cancel()
                measuring.set(null)
                // Probes already cancelled are cancelled again; the selected engine is
                // additionally closed.
                probes.forEach { it.cancel() }
                selected?.close()
                engines.remove(row.id)
                // Drops the row's speed so the UI no longer shows a rate for an idle download.
                speeds.value = speeds.value - row.id
            }
        }
    }
    fun resume(row: SavedVideo, allowed: () -> Boolean) {
        val stream = checkNotNull(row.sourceStream)
        val addon = checkNotNull(row.sourceAddon)
        // Re-resolves the saved stream through its saved addon and offers it as the only
        // candidate.
        val source = SourceResolver(AddonClient(UrlPolicy(false))).resolve(stream)
        // No addons are passed, so the subtitle step has none to query.
        enqueue(row.owner, allowed, row.meta, row.video, listOf(SourceChoice(addon, stream, source)), emptyList())
    }

    private fun offsetFor(partial: Path, row: SavedVideo, identity: String, total: Long): Long =
        downloadResumeOffset(partial, row.partialIdentity, identity, total)

    private suspend fun downloadTorrent(
        partial: Path,
        offset: Long,
        total: Long,
        allowed: () -> Boolean,
        torrent: DesktopTorrent,
        video: SavedVideo,
    ) {
        // Append mode continues after the kept partial bytes; after truncation the offset is 0 and
        // the file is empty.
        FileOutputStream(partial.toFile(), true).use { out ->
            val buffer = ByteArray(64 * 1024)
            var done = offset
            var lastProgress = System.nanoTime()
            while (done < total) {
                currentCoroutineContext().ensureActive()
                check(allowed())
                // Each read asks for at most 64 KiB and never past total, so done reaches total
                // exactly.
                val read = torrent.engine.read(done, buffer, 0, minOf(buffer.size.toLong(), total - done).toInt())
                // A zero or negative read fails the download instead of looping without progress.
                check(read > 0)
                out.write(buffer, 0, read)
                done += read
                val now = System.nanoTime()
                // Progress goes to the index at most once per second, because each update rewrites
                // the whole encrypted file.
                if (now - lastProgress >= java.util.concurrent.TimeUnit.SECONDS.toNanos(1)) {
                    update(video.id) { it.copy(received = done) }
                    lastProgress = now
                }
            }
            // Flushes the data to disk before finishDownload moves the file.
            out.fd.sync()
        }
    }

    private suspend fun downloadDirect(
        direct: ResolvedSource.Direct,
        output: Path,
        row: SavedVideo,
        choice: SourceChoice,
        partial: Path,
        allowed: () -> Boolean,
        transferred: AtomicLong,
    ) {
        // Redirects are off for both HTTP and HTTPS, so only the URL that passed UrlPolicy is
        // fetched.
        val http = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        http.newCall(
            Request.Builder().url(UrlPolicy(false).validate(direct.url))
                .header("Accept-Encoding", "identity").build(),
        ).execute().use { response ->
            check(response.isSuccessful)
            val body = response.body
            val total = body.contentLength()
            // An unknown length (-1) or empty body fails, since the size check and final
            // comparison need a real total.
            check(total > 0L)
            // Keep a 64 MiB margin of free space beyond the download size.
            check(Files.getFileStore(output.parent).usableSpace > total + 64L * 1024 * 1024)
            update(row.id) {
                it.copy(
                    status = "downloading",
                    received = 0,
                    total = total,
                    sourceStream = choice.stream,
                    sourceAddon = choice.addon,
                    note = "",
                )
            }
            body.byteStream().use { input ->
                FileOutputStream(partial.toFile()).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    var lastProgress = System.nanoTime()
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        check(allowed())
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        done += read
                        // Stops as soon as the body exceeds its declared length.
                        check(done <= total)
                        // Feeds trackSpeed, which reads this counter while measuring is null.
                        transferred.set(done)
                        val now = System.nanoTime()
                        if (now - lastProgress >= java.util.concurrent.TimeUnit.SECONDS.toNanos(1)) {
                            update(row.id) { it.copy(received = done) }
                            lastProgress = now
                        }
                    }
                    // A body that ends early fails here, leaving video.part unmoved.
                    check(done == total)
                    out.fd.sync()
                }
            }
        }
    }

    /**
     * REPLACE_EXISTING overwrites an older video.bin; ATOMIC_MOVE makes the rename all-or-nothing
     * or throws when unsupported.
     */
    private fun finishDownload(partial: Path, output: Path): Path = Files.move(
        partial,
        output,
        StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE,
    )

    private fun prepareOutput(output: Path): Path = Files.createDirectories(output.parent)

    private fun downloadSubtitle(
        client: OkHttpClient,
        subtitle: Subtitle,
        output: Path,
        i: Int,
        list: MutableList<Subtitle>,
    ): Result<Unit> = runCatching {
        client.newCall(Request.Builder().url(UrlPolicy(false).validate(subtitle.url)).build())
            .execute().use { response ->
                check(response.isSuccessful)
                // Reading one byte over the 2 MiB limit is what lets the next check tell an
                // exactly 2 MiB file from an oversized one.
                val bytes = response.body.byteStream().readNBytes((2 * 1024 * 1024) + 1)
                check(bytes.size <= 2 * 1024 * 1024)
                // Types other than VTT and SSA are saved as .srt.
                val extension = when (subtitleMimeType(subtitle)) {
                    "text/vtt" -> "vtt"
                    "text/x-ssa" -> "ass"
                    else -> "srt"
                }
                // The index i keeps up to four subtitles from overwriting each other in the video
                // directory.
                val file = output.parent.resolve("subtitle-$i.$extension")
                atomicWrite(file, bytes)
                // The stored copy points at the local file URI instead of the remote URL.
                list.add(subtitle.copy(url = file.toUri().toString()))
            }
    }

    private fun markCancelled(row: SavedVideo) {
        // The note replaces any earlier one, including a failure note.
        update(row.id) {
            it.copy(status = "paused", note = "Transferência interrompida.")
        }
    }

    private suspend fun CoroutineScope.trackSpeed(
        row: SavedVideo,
        measuring: AtomicReference<DesktopTorrent?>,
        transferred: AtomicLong,
    ) {
        val meter = DownloadSpeed()
        while (isActive) {
            // Runs on the IO dispatcher because the torrent engine query may block.
            val bytes = withContext(Dispatchers.IO) { bytesReceived(measuring, transferred) }
            // Timestamps are in milliseconds; the meter turns successive byte counts into a rate.
            speeds.value = speeds.value + (row.id to meter.sample(System.nanoTime() / 1_000_000, bytes))
            // Samples once per second until the download job cancels this child.
            delay(1_000)
        }
    }
}
