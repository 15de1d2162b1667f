/*
 * Runs one torrent playback attempt as a startup candidate. The init block takes the download
 * directory and streaming engine from a prefetched lease, or builds new ones. prepareStartup
 * drives prepareTorrentStartupCore and inspects the media through an HTTP bridge over engine
 * reads. It turns the core's callbacks into the volatile phase, metrics and media fields that
 * other threads poll. prepareStartup runs once, a prepared player must be attached before it, and
 * any failure cancels the candidate. cancel stops everything once and leaves engine closing and
 * directory deletion to a background executor, whose completion awaitCleanup waits for.
 */
package org.example.aurora.desktop

import java.io.Closeable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.example.aurora.player.prepareTorrentStartupCore
import org.example.aurora.player.requestedAudioMissing
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.StartupCandidate
import org.example.aurora.player.StartupMedia
import org.example.aurora.player.StartupRaceProgress
import org.example.aurora.player.StartupRejected
import org.example.aurora.player.StreamingTorrentEngine
import org.example.aurora.player.subtitleLanguage
import org.example.aurora.player.TorrentEngine
import org.example.aurora.player.VerifiedStartupMediaCache

/**
 * onInspected receives the engine's file report and the audio languages; failure receives each
 * non-cancellation startup error with the current metrics plus positionMs.
 */
class DesktopTorrent(
    val choice: SourceChoice,
    private val original: String?,
    cache: Path,
    private val positionMs: Long = 0L,
    private val onInspected: (Array<String>, List<String>) -> Unit = { _, _ -> },
    prefetched: SpeculativeLease? = null,
    private val failure: suspend (Throwable, Map<String, Number>) -> Unit = { _, _ -> },
) : StartupCandidate, Closeable {
    // Set only by cancel; a new engine gets a lambda that reads it, so the engine can see
    // cancellation.
    private val stopped = AtomicBoolean()
    // Guarded by the object's monitor together with preparedPlayback; both keep usePreparedPlayer
    // before prepareStartup and keep prepareStartup to a single run.
    private var preparationStarted = false
    private var preparedPlayback: PreparedDesktopPlayback? = null
    // Completed by the cleanup task even when engine.close throws.
    private val cleaned = CompletableDeferred<Unit>()
    // A lease's directory is reused; otherwise a new "play-" temp directory is made under cache,
    // creating cache first if needed.
    private val directory = prefetched?.directory
        ?: Files.createTempDirectory(Files.createDirectories(cache), "play-")
    private val mediaCache = VerifiedStartupMediaCache(cache.resolve("verified-startup-media-v1").toFile())
    val engine: TorrentEngine
    // Set by createBridge and closed by cancel; it is cleared after inspection unless a prepared
    // player is attached.
    @Volatile
    internal var bridge: TorrentHttpBridge? = null
        private set
    @Volatile
    var phase = "A encontrar a melhor fonte para esta qualidade…"
        private set
    @Volatile
    var metrics = emptyMap<String, Number>()
        private set
    @Volatile
    var media: StartupMedia? = null
        private set
    // Becomes true on the "media" or "remembered_media" phase, and reads false once cancelled.
    override fun hasPreparedMetadata(): Boolean = metadataReady && !stopped.get()
    override fun hasRecentStartupProgress(): Boolean = !stopped.get() && startupProgress.recent()
    override fun hasReusableSession(): Boolean = engine.hasReusableSession()
    @Volatile
    private var metadataReady = false
    // Milliseconds derived from nanoTime, so it is monotonic and ignores wall-clock changes.
    private val startupProgress = StartupRaceProgress { System.nanoTime() / 1_000_000 }

    init {
        // The lease is consumed before its engine and directory are used here.
        if (prefetched != null) prefetched.consume()
        NativeTorrent.configure()
        // Throws ClassCastException if the choice is not a torrent source.
        val request = (choice.source as ResolvedSource.Torrent).request.withPublicTrackers(true)
        // With speculative sources enabled, the discovery cache path comes from
        // speculativeDiscovery; otherwise it is the shared torrent-discovery-v1 file under cache.
        engine = prefetched?.engine ?: StreamingTorrentEngine(
            directory.toFile(),
            request,
        ) { !stopped.get() }.withDiscoveryCache(
            (if (speculativeSourcesEnabled()) speculativeDiscovery(cache, choice)
            else cache.resolve("torrent-discovery-v1")).toFile(),
        )
    }

    // Element 0 of the file report is parsed as the file index and element 2 as the byte length;
    // if either is missing or not numeric, nothing is stored.
    suspend fun rememberPlayedMedia(media: StartupMedia) {
        val torrent = choice.source as ResolvedSource.Torrent
        val file = engine.reportFile()
        val index = file.getOrNull(0)?.toIntOrNull() ?: return
        val length = file.getOrNull(2)?.toLongOrNull() ?: return
        withContext(Dispatchers.IO) { mediaCache.put(torrent.request.hash, index, length, media) }
    }

    suspend fun forgetMedia() {
        // The session is discarded even when the index is unreadable and the cache entry stays.
        engine.discardPlaybackSession()
        val torrent = choice.source as ResolvedSource.Torrent
        val index = engine.reportFile().getOrNull(0)?.toIntOrNull() ?: return
        withContext(Dispatchers.IO) { mediaCache.remove(torrent.request.hash, index) }
    }

    @Synchronized
    internal fun usePreparedPlayer(playback: PreparedDesktopPlayback) {
        // Fails unless called once, before prepareStartup and before cancel.
        check(!preparationStarted && !stopped.get() && preparedPlayback == null)
        preparedPlayback = playback
    }

    internal fun takePreparedPlayer(): NativePlayer? = preparedPlayback?.take()

    private fun createBridge(size: Long): TorrentHttpBridge {
        val transport = TorrentHttpBridge(size, engine::releaseReader, engine::read)
        // This shares the monitor with cancel. Either cancel sees and closes this bridge, or this
        // call sees stopped, closes the transport itself and throws.
        synchronized(this) {
            if (stopped.get()) {
                transport.close()
                throw CancellationException("candidate_cancelled")
            }
            bridge = transport
        }
        return transport
    }

    override suspend fun prepareStartup() {
        synchronized(this) {
            // A second call throws IllegalStateException.
            check(!preparationStarted)
            preparationStarted = true
        }
        val progress = StartupBufferProgress()
        val torrent = choice.source as ResolvedSource.Torrent
        val identity = torrent.request.hash.take(12)
        StartupTrace.event("candidate_begin", "id=$identity proven=${choice.proven}")
        try {
            // After the inspection block come the phase callback and onMetrics, which needs
            // phaseElapsedMs, sampledBytes, rate, sustainedRate and requiredRate in every sample
            // because getValue throws on a missing key. Last comes a cache lookup by hash and the
            // reported file index.
            media = prepareTorrentStartupCore(engine, original, positionMs, {
                phase = "A verificar áudio e vídeo…"
                // The bridge serves the length in element 2; without it inspection fails.
                val size = engine.reportFile().getOrNull(2)?.toLongOrNull() ?: error("metadata")
                val transport = createBridge(size)
                val prepared = preparedPlayback
                try {
                    // With a prepared player attached, it inspects the bridge; otherwise
                    // NativeVideo opens the bridge URL.
                    val inspection = prepared?.inspect(transport) ?: NativeVideo.inspect(transport.url)
                    // Type 0 tracks are audio, type 2 tracks are subtitles.
                    val audio = inspection.tracks.filter { it.type == 0 }.map { it.language }
                    // Missing languages become empty strings in the list and "und" in the text, so
                    // [pt, null] gives "pt, und".
                    StartupMedia(
                        inspection.duration,
                        audio.map { it.orEmpty() },
                        audio.joinToString { it ?: "und" },
                        inspection.tracks.any {
                            it.type == 2 && subtitleLanguage(it.language ?: "").startsWith("pt")
                        },
                    )
                } finally {
                    // With a prepared player the bridge stays open and set, and is reused for
                    // playback; otherwise it is closed and cleared, and a new one is made once
                    // startup succeeds.
                    if (prepared == null) {
                        transport.close()
                        synchronized(this) { if (bridge === transport) bridge = null }
                    }
                }
            }, { phase ->
                StartupTrace.event("candidate_phase", "id=$identity phase=$phase")
                if (phase == "media" || phase == "remembered_media") metadataReady = true
                if (phase == "sustainability") this.phase = "A verificar velocidade e reserva…"
            }, onMetrics = { sample ->
                startupProgress.observe(
                    (sample["sampledBytes"]?.toLong() ?: 0L) +
                        (sample["probeDeliveredBytes"]?.toLong() ?: 0L),
                )
                val read = engine.readProgress()
                progress.observe(
                    sample.getValue("phaseElapsedMs").toLong(),
                    read.piece,
                    read.bytes,
                    sample.getValue("sampledBytes").toLong(),
                    sample.getValue("rate").toDouble(),
                    sample.getValue("sustainedRate").toDouble(),
                    sample.getValue("requiredRate").toDouble(),
                )
                metrics = sample + mapOf(
                    "piece" to read.piece,
                    "pieceBytes" to read.bytes,
                    "pieceSize" to read.size,
                    "pieceWaitingMs" to read.waitingMs,
                )
            }, proven = choice.proven, deferBufferTimeout = progress::defer,
                onInspected = { onInspected(engine.reportFile(), it.audio) }) { bytes ->
                engine.reportFile().getOrNull(0)?.toIntOrNull()?.let { index ->
                    mediaCache.get(choice.source.request.hash, index, bytes)
                }
            }
            // Rejects the candidate when requestedAudioMissing finds the requested language absent
            // from the inspected audio tracks.
            if (choice.audioLanguage != null &&
                requestedAudioMissing(choice.audioLanguage, original, media?.audio.orEmpty())
            ) throw StartupRejected("audio_unavailable")
            val duration = media?.durationMs ?: 0L
            // Replaces the core's requiredRate with file bytes per second of playback. A
            // 1,200,000,000-byte file lasting 6,000,000 ms gives 1.2e9 × 1000 / 6e6 = 200,000
            // bytes/s. This is skipped when the duration is 0 or unknown.
            if (duration > 0) metrics += mapOf(
                "requiredRate" to engine.reportFile()[2].toLong().toDouble() * 1000 / duration,
            )
            // Catches a cancel that landed after the core returned, before the candidate is
            // reported ready.
            currentCoroutineContext().ensureActive()
            if (stopped.get()) throw CancellationException("candidate_cancelled")
            // Runs only when inspection closed its bridge.
            if (bridge == null) createBridge(engine.reportFile()[2].toLong())
            phase = "Pronto"
            StartupTrace.event("candidate_ready", "id=$identity metrics=$metrics")
        } catch (failure: Exception) {
            // The reason is the rejection code, else the engine failure reason, else the exception
            // class name.
            StartupTrace.event("candidate_end", "id=$identity reason=${(failure as? StartupRejected)?.code ?: (failure as? TorrentEngine.Failure)?.reason ?: failure.javaClass.simpleName}")
            // Every failure cancels the candidate. Only non-cancellation errors go to the failure
            // callback, and the exception is rethrown either way.
            cancel()
            if (failure !is CancellationException)
                this.failure(failure, metrics + mapOf("positionMs" to positionMs))
            throw failure
        }
    }

    // Engine counters plus the free space of the volume holding the play directory.
    fun cacheMetrics(): Map<String, Number> = mapOf(
        "cacheBudgetBytes" to engine.cacheBudgetBytes(),
        "cacheReservedBytes" to engine.cacheReservedBytes(),
        "cacheRotations" to engine.cacheRotations(),
        "freeStorageBytes" to directory.toFile().usableSpace,
        "received" to engine.received(),
    )

    @Synchronized
    override fun cancel() {
        // compareAndSet turns repeated calls into no-ops.
        if (stopped.compareAndSet(false, true)) {
            engine.cancel()
            bridge?.close()
            preparedPlayback?.cancel()
            // Closing the engine and deleting files run off the caller's thread.
            NativeTorrent.cleanup.execute {
                try {
                    engine.close()
                    runCatching {
                        // Reverse order lists children before parents, so each directory is empty
                        // when deleted; any error stops the walk and is swallowed.
                        Files.walk(directory).use { paths ->
                            paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
                        }
                    }
                } finally {
                    cleaned.complete(Unit)
                }
            }
        }
    }

    override fun close() {
        cancel()
    }

    suspend fun awaitCleanup() {
        // Waits up to 20 s for the cleanup task and then the prepared player's release. If cancel
        // was never called, cleaned never completes, so this times out with IOException.
        if (withTimeoutOrNull(20_000) {
                cleaned.await()
                preparedPlayback?.awaitReleased()
                true
            } != true) throw IOException("Não foi possível libertar a tentativa anterior a tempo.")
    }

}
