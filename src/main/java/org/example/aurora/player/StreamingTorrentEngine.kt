/*
 * Runs torrent streaming through an external runtime process. A Session starts the process in its
 * own run directory, waits for it to publish endpoint.json, and then drives it with small JSON
 * requests over HTTP. prepare takes a retained or pooled session, opens the torrent and polls
 * stats until metadata arrives. Reads are then served through StreamingPayloadReaders from the url
 * that stats report. Shared companion state holds the one-time configuration, a pool whose factory
 * builds sessions, and a retention store: close can put a session there under its reuse key, and
 * prepare can take it back.
 */
package org.example.aurora.player

import java.io.File
import java.io.RandomAccessFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.function.BooleanSupplier
import java.util.function.Consumer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.libtorrent4j.SessionManager

/**
 * Reads at most the last 4096 bytes; for a 10000-byte log it reads from offset 5904. It returns
 * true only when some line parses as a JSON object whose event is cleanup_complete. A truncated
 * first line fails to parse and is skipped, and any I/O error, such as a missing log, gives false.
 */
internal fun runtimeCleanupCompleted(log: File): Boolean = runCatching {
    RandomAccessFile(log, "r").use { file ->
        // Only the tail of the log is inspected.
        val bytes = ByteArray(minOf(file.length(), 4096L).toInt())
        file.seek(file.length() - bytes.size)
        file.readFully(bytes)
        String(bytes, Charsets.UTF_8).lineSequence().any { line ->
            line.contains("cleanup_complete") &&
                runCatching { Json.parseToJsonElement(line) as? JsonObject }.getOrNull()
                    ?.get("event")
                    ?.jsonPrimitive
                    ?.contentOrNull == "cleanup_complete"
        }
    }
}.getOrDefault(false)

/**
 * Torrent engine backed by an external streaming runtime process, controlled
 * through the HTTP endpoints that process publishes.
 */
class StreamingTorrentEngine(
    directory: File,
    private val request: TorrentRequest,
    private val allowed: BooleanSupplier,
) : TorrentEngine(directory, request.magnet, request.fileIndex, false, allowed) {
    private val stopped = AtomicBoolean()
    private var lease: WarmResourcePool.Lease<Session>? = null
    @Volatile private var session: Session? = null
    @Volatile private var selected: JsonObject? = null
    @Volatile private var error: String? = null
    // Holds the most recent stats response; readPayload takes the payload url from it, and the
    // counters below read their fields from it.
    @Volatile private var lastStats: JsonObject = JsonObject(emptyMap())
    @Volatile private var sampledAt = 0L
    private val deliveredBytes = AtomicLong()
    // Holds the position after the last delivered read, which stats sends as the from parameter.
    private val readPosition = AtomicLong()
    private val payloadReaders = StreamingPayloadReaders { alive() }
    private var metadataCache: StreamingMetadataCache? = null
    private var cacheScope: String? = null
    // Holds the generation obtained from retained when a session is taken or playback starts, and
    // passes it back with put and discard.
    private var retentionGeneration = 0L
    @Volatile private var keepForResume = false
    // Only ever set to true, so once discarded, this engine never retains its session again.
    @Volatile private var reuseDisqualified = false
    @Volatile private var reusedSession = false

    override fun streamsWithoutReserve() = true
    override fun runtimePrestarted() = lease?.prestarted == true

    // Must run before prepare. The canonical cache path becomes the first part of the reuse key,
    // and metadata is cached under its streaming-v1 subdirectory.
    @Synchronized override fun withDiscoveryCache(directory: File): TorrentEngine {
        check(lease == null) { "discovery_cache_after_prepare" }
        cacheScope = directory.canonicalPath
        metadataCache = StreamingMetadataCache(File(directory, "streaming-v1"))
        return this
    }

    override fun discoveryCacheHit(): Boolean = lastStats["discoveryCacheHit"]?.jsonPrimitive?.booleanOrNull == true
    override fun sessionReused(): Boolean = reusedSession
    // Example: scope /c, hash h, file index 2 and trackers [b, a] give /c|h|2|a|b. Trackers are
    // sorted, so their order does not matter. The index comes from the selected metadata once
    // known, else from the request. The key is null, which disables reuse, when no discovery cache
    // was set.
    private fun reuseKey(): String? = cacheScope?.let { "$it|${request.hash}|${selected?.get("index")?.jsonPrimitive?.intOrNull ?: request.fileIndex}|${request.trackers.sorted().joinToString("|")}" }
    override fun hasReusableSession() = reuseKey()?.let(retained::contains) ?: false
    // Marks the session for retention at close under a fresh generation. It does nothing after
    // stop, before metadata is selected, a second time, or once reuse was discarded.
    @Synchronized override fun playbackStarted() {
        if (stopped.get() || selected == null || keepForResume || reuseDisqualified) return
        retentionGeneration = retained.newPlayback(); keepForResume = true
    }
    // Not synchronized: it clears the retention flag, forbids later retention and asks retained to
    // discard any entry under this key and generation.
    override fun discardPlaybackSession() { keepForResume = false; reuseDisqualified = true; reuseKey()?.let { retained.discard(it, retentionGeneration) } }
    override fun withSessionPolicy(policy: Consumer<SessionManager>): TorrentEngine =
        error("Use the streaming host network policy before configuring the runtime")
    // Throws a cancelled IOException when the engine is stopped, not allowed or interrupted. It
    // throws a Failure carrying any recorded runtime error, such as engine_exited from stats.
    private fun alive() { if (stopped.get() || !allowed.asBoolean || Thread.currentThread().isInterrupted) throw IOException("cancelled"); error?.let { throw Failure(it) } }

    @Synchronized override fun prepare(): Long {
        selected?.let { return it.getValue("length").jsonPrimitive.long }
        alive()
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        // Waits up to 20 s, in 25 ms steps, for configure to have been called.
        while (configuration == null) {
            alive()
            if (System.nanoTime() >= deadline) throw Failure("streaming_runtime_not_configured")
            Thread.sleep(25)
        }
        // Taking the entry also gives the generation used later for playback retention.
        val reusable = retained.take(reuseKey()); retentionGeneration = reusable.generation
        var acquired = reusable.value
        // A retained session is kept only if its process is alive and a direct stats call shows
        // metadata and no failure; otherwise it is closed and a pooled session is used instead.
        reusable.value?.let { candidate ->
            val previous = runCatching {
                candidate.value.call(candidate.value.endpoints.getValue("stats").jsonPrimitive.content)
            }.getOrNull()
            if (candidate.value.process.isAlive && previous != null && previous["metadata"] is JsonObject) {
                if (previous["failure"]?.jsonPrimitive?.contentOrNull == null) {
                    reusedSession = true; lastStats = previous
                } else { candidate.close(); acquired = null }
            } else { candidate.close(); acquired = null }
        }
        // The lease is stored before any further step, so the catch below can release it through
        // close.
        val lease = acquired ?: pool.acquire()
        this.lease = lease; this.session = lease.value
        // From here on, any failure, including cancellation, closes the engine and its lease
        // before rethrowing.
        try {
            alive()
            val current = lease.value
            // A reused session already has the torrent open, so its metadata from the validating
            // stats call is used as is.
            if (reusedSession) {
                val metadata = lastStats.getValue("metadata").jsonObject
                selected = metadata
                return metadata.getValue("length").jsonPrimitive.long
            }
            // Stages previously cached metadata into the run directory and signals it to the
            // runtime with cachedMetadata.
            val stagedMetadata = metadataCache?.stage(request.hash, File(current.root, "cached-metadata.torrent")) == true
            current.call(
                current.endpoints.getValue("open").jsonPrimitive.content,
                buildJsonObject {
                    put("hash", request.hash); put("fileIndex", request.fileIndex?.let(::JsonPrimitive) ?: JsonNull)
                    put("trackers", JsonArray(request.trackers.map(::JsonPrimitive)))
                    if (stagedMetadata) put("cachedMetadata", true)
                },
            )
            // Polls stats every 50 ms for up to 45 s. A reported failure is recorded in error and
            // thrown. The first metadata object updates the metadata cache and selects the file.
            val metadataDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45)
            while (System.nanoTime() < metadataDeadline) {
                alive(); val stats = stats(force = true)
                stats["failure"]?.jsonPrimitive?.contentOrNull?.let { error = it; throw Failure(it) }
                stats["metadata"]?.takeIf { it is JsonObject }?.jsonObject?.let {
                    metadataCache?.remember(request.hash, File(current.root, "metadata.torrent"))
                    selected = it; return it.getValue("length").jsonPrimitive.long
                }
                Thread.sleep(50)
            }
            throw Failure("metadata_timeout")
        } catch (t: Throwable) { close(); throw t }
    }

    override fun isPrepared() = selected != null && !stopped.get()
    override fun reportFile(): Array<String> = selected?.let { arrayOf(it.getValue("index").jsonPrimitive.content, it.getValue("name").jsonPrimitive.content, it.getValue("length").jsonPrimitive.content) } ?: emptyArray()
    // Samples the runtime at most every 250 ms unless forced, reporting the current read position;
    // otherwise, or with no session, it returns the previous sample. A failed call keeps the old
    // sample. If the process has exited while the engine is not stopped, it records engine_exited
    // so the next alive() fails.
    private fun stats(force: Boolean = false): JsonObject {
        val now = System.nanoTime() / 1_000_000
        if (force || now - sampledAt >= 250) {
            val current = session ?: return lastStats
            try {
                lastStats = current.call("${current.endpoints.getValue("stats").jsonPrimitive.content}?from=${readPosition.get()}")
                sampledAt = now
            } catch (_: IOException) {
                if (!stopped.get() && !current.process.isAlive) error = "engine_exited"
            }
        }
        return lastStats
    }

    override fun read(position: Long, bytes: ByteArray, start: Int, count: Int): Int {
        return readPayload(position, bytes, start, count, null)
    }

    internal fun read(position: Long, bytes: ByteArray, start: Int, count: Int, scope: StreamingReaderScope): Int {
        return readPayload(position, bytes, start, count, scope)
    }

    // Requires prepare to have selected a file. The stream url comes from the latest stats sample,
    // and each successful read advances readPosition and the delivered counter.
    private fun readPayload(position: Long, bytes: ByteArray, start: Int, count: Int, scope: StreamingReaderScope?): Int {
        require(position >= 0 && start >= 0 && count >= 0 && start <= bytes.size - count)
        alive(); if (count == 0) return 0
        val file = selected ?: throw IOException("metadata_not_ready")
        val size = file.getValue("length").jsonPrimitive.long
        if (position >= size) return -1
        val read = payloadReaders.read(lastStats.getValue("url").jsonPrimitive.content, size, position, bytes, start, count, scope)
        readPosition.set(position + read); deliveredBytes.addAndGet(read.toLong())
        return read
    }

    override fun prefetchProvenStartup() {
        alive()
    }

    override fun releaseReader(thread: Thread) = payloadReaders.release(thread)

    override fun prepareContainerReads() {
        alive()
    }

    override fun prefetchStartupReserve(position: Long, bytes: Long) {
        alive()
    }

    override fun activatePlayback() = alive()
    // These counters come from the throttled stats sample and default to 0 when a field is missing
    // or not a number.
    override fun received(): Long = stats()["received"]?.jsonPrimitive?.longOrNull ?: 0L
    override fun downloaded(): Long = stats()["verifiedBytes"]?.jsonPrimitive?.longOrNull ?: 0L
    override fun cacheBudgetBytes(): Long = stats()["cacheBudgetBytes"]?.jsonPrimitive?.longOrNull ?: 0L
    override fun verifiedReadAheadBytes(): Long = stats()["verifiedAheadBytes"]?.jsonPrimitive?.longOrNull ?: 0L
    override fun cacheReservedBytes(): Long = cacheBudgetBytes()
    override fun cacheRotations(): Int = stats()["evictions"]?.jsonPrimitive?.intOrNull ?: 0
    override fun cacheRotationMs(): Long = 0L
    override fun delivered(): Long = deliveredBytes.get()
    override fun partialReadBytes(): Long = 0L
    override fun integrityRetries(): Int = stats()["integrityRetries"]?.jsonPrimitive?.intOrNull ?: 0
    override fun failureReason(): String? = error
    override fun isFullyDownloaded() = selected?.let {
        val length = it.getValue("length").jsonPrimitive.long
        (stats()["verifiedPrefixBytes"]?.jsonPrimitive?.longOrNull ?: 0L) >= length
    } == true
    override fun readProgress(): ReadProgress = ReadProgress(-1, 0, 0, 0, false)
    override fun diagnosticSnapshot(): String = "engine=aurora sessionReused=${if (reusedSession) 1 else 0} received=${lastStats["received"] ?: 0} peers=${lastStats["peers"] ?: 0}"
    override fun diagnostics(): String = diagnosticSnapshot()
    override fun requestDiagnostics(): Map<String, Long> = mapOf(
        "received" to received(),
        "cacheBudgetBytes" to cacheBudgetBytes(),
        "deliveredBytes" to delivered(),
    )
    // Stops this engine and every in-flight reader; the session itself stays until close.
    override fun cancel() { stopped.set(true); payloadReaders.cancel() }
    override fun isClosed() = stopped.get() && session == null
    // Cancels first so no reader keeps using the session, then detaches the lease. The session is
    // retained only if playback started, reuse was not discarded, a key exists, no error was
    // recorded and the process still runs; otherwise it is closed.
    @Synchronized override fun close() {
        cancel(); val taken = lease; lease = null; session = null
        taken ?: return
        val key = reuseKey()
        if (keepForResume && !reuseDisqualified && key != null && error == null && taken.value.process.isAlive) {
            retained.put(key, retentionGeneration, taken)
            // Checked again after put because discardPlaybackSession is not synchronized and may
            // have run in between; in that case retained is asked to discard the entry just put.
            if (reuseDisqualified) retained.discard(key, retentionGeneration)
        } else taken.close()
    }

    private class Session(configuration: Configuration) : AutoCloseable {
        val root = File(configuration.runs, UUID.randomUUID().toString()).apply { check(mkdirs()) }
        val process: Process
        val endpoints: JsonObject
        init {
            val runtime = File(root, "runtime.json")
            runtime.writeText(buildJsonObject {
                put("runs", configuration.runs.path)
                put("loader", File(configuration.home, "engine-loader.cjs").path)
                put("bundle", File(configuration.home, "server.js").path)
                put("publicPeers", configuration.publicPeers)
            }.toString())
            val builder = ProcessBuilder(
                configuration.executable.path, File(configuration.home, "backend.cjs").path,
                runtime.path, root.path, "--prepared", "0", "streaming",
            ).directory(root).redirectErrorStream(true).redirectOutput(File(root, "process.log"))
            configuration.libraryDirectory?.let { builder.environment()["LD_LIBRARY_PATH"] = it.path }
            process = builder.start()
            try {
                // Waits up to 20 s, in 25 ms steps, for endpoint.json. The check throws if the
                // process exits or time runs out, and that, like a parse failure, lands in the
                // catch.
                val endpoint = File(root, "endpoint.json"); val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
                while (!endpoint.isFile) {
                    check(process.isAlive && System.nanoTime() < deadline) { "streaming_runtime_start_failed" }
                    Thread.sleep(25)
                }
                endpoints = Json.parseToJsonElement(endpoint.readText()).jsonObject
            } catch (t: Throwable) {
                // The process is force-killed, and up to the first 4096 bytes of process.log are
                // added to the error message.
                process.destroyForcibly()
                val diagnostic = runCatching {
                    FileInputStream(File(root, "process.log")).use {
                        val buffer = ByteArray(4096)
                        String(buffer, 0, it.read(buffer).coerceAtLeast(0), Charsets.UTF_8)
                    }
                }.getOrDefault("")
                throw IOException("streaming_runtime_start_failed: $diagnostic", t)
            }
        }
        /**
         * Sends a POST with a JSON body when body is given, otherwise a GET. Any status other than
         * 200 becomes engine_http_<code>, and a response larger than 32 KiB is rejected after
         * reading.
         */
        fun call(endpoint: String, body: JsonObject? = null): JsonObject {
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 2_000; readTimeout = 3_000; instanceFollowRedirects = false
            }
            try {
                body?.let {
                    connection.requestMethod = "POST"; connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                if (connection.responseCode != 200) throw IOException("engine_http_${connection.responseCode}")
                val payload = connection.inputStream.use { it.readBytes() }
                if (payload.size > 32 * 1024) throw IOException("engine_response_size")
                return Json.parseToJsonElement(payload.decodeToString()).jsonObject
            } finally { connection.disconnect() }
        }
        /**
         * Closes the process's stdin and waits up to 5 s in 50 ms steps; if backend.jsonl reports
         * cleanup_complete first, the process is force-killed at once. After the deadline it gets
         * destroy, 2 s more, then destroyForcibly.
         */
        override fun close() {
            runCatching { process.outputStream.close() }
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
            while (process.isAlive && System.nanoTime() < deadline) {
                if (process.waitFor(50, TimeUnit.MILLISECONDS)) return
                if (runtimeCleanupCompleted(File(root, "backend.jsonl"))) {
                    process.destroyForcibly(); process.waitFor(2, TimeUnit.SECONDS); return
                }
            }
            if (process.isAlive) { process.destroy(); if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly() }
        }
    }

    private data class Configuration(val executable: File, val home: File, val runs: File, val publicPeers: Boolean, val libraryDirectory: File?)

    companion object {
        /**
         * Set once by configure and read by prepare and the pool factory on other threads.
         */
        @Volatile private var configuration: Configuration? = null
        /**
         * Holds the text of the last failed session build, cut to 4096 characters and cleared by
         * the next successful one.
         */
        @Volatile private var preparationFailure: String? = null
        private val retentionCleanup = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "aurora-session-retention").apply { isDaemon = true }
        }
        /**
         * Retained sessions are closed on the retention thread, which also runs expire every 30 s.
         */
        private val retained = RetainedPlayback<WarmResourcePool.Lease<Session>>(
            WarmResourcePool.Lease<Session>::close,
            { task -> retentionCleanup.execute { task() } },
        )
        /**
         * The pool gets its own daemon executor; its factory builds a Session from the current
         * configuration and records why one could not be built.
         */
        private val pool = WarmResourcePool(
            {
                runCatching {
                    val current = requireNotNull(configuration) { "streaming_runtime_not_configured" }
                    Session(current).also { preparationFailure = null }
                }.onFailure { preparationFailure = it.toString().take(4096) }.getOrThrow()
            },
            Session::close,
            Executors.newSingleThreadExecutor { task -> Thread(task, "aurora-streaming-preparation").apply { isDaemon = true } },
        )
        init { retentionCleanup.scheduleWithFixedDelay(retained::expire, 30, 30, TimeUnit.SECONDS) }

        /**
         * Accepts the same canonical configuration again as a no-op but refuses a different one.
         * It requires the executable, backend.cjs and server.js to exist, any library directory to
         * be the executable's own directory, and runs to exist or be creatable.
         */
        @JvmStatic @JvmOverloads @Synchronized fun configure(
            executable: File, home: File, runs: File,
            publicPeers: Boolean = false, libraryDirectory: File? = null,
        ) {
            val next = Configuration(executable.canonicalFile, home.canonicalFile, runs.canonicalFile, publicPeers, libraryDirectory?.canonicalFile)
            if (configuration == next) return
            check(configuration == null) { "streaming_runtime_already_configured" }
            require(next.executable.isFile && File(next.home, "backend.cjs").isFile && File(next.home, "server.js").isFile)
            require(next.libraryDirectory == null || next.libraryDirectory == next.executable.parentFile)
            check(next.runs.mkdirs() || next.runs.isDirectory)
            configuration = next
        }

        @JvmStatic fun startPreparedRuntime() { retained.start(); pool.start() }
        /**
         * Stops only the pool, while stopPreparedRuntime also stops retention.
         */
        @JvmStatic fun backgroundPreparedRuntime() { pool.stop() }
        @JvmStatic fun stopPreparedRuntime() { pool.stop(); retained.stop() }
        @JvmStatic fun discardRetainedSessions() = retained.clear()
        @JvmStatic fun preparedRuntimeReady() = pool.isReady
        @JvmStatic fun preparedRuntimeFailure(): String? = preparationFailure
    }
}
