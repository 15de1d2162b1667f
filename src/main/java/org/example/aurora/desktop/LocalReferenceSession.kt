/*
 * Runs one playback test for a torrent choice. It claims a backend, starts loading into a native
 * surface and, unless direct, runs a bounded startup loop; it then polls playback until three
 * minutes have passed since the first frame, and writes events as JSON lines. start and close
 * share the stopped flag, the process handles, the endpoint map and the reserve call. start may
 * run only once, and only the first call to close does any work.
 */
package org.example.aurora.desktop

import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.TorrentRequest
import org.example.aurora.player.VerifiedStartupMediaCache
import org.example.aurora.player.WarmResourcePool

internal class LocalReferenceSession(
    internal val config: LocalReferenceConfig,
    internal val launch: LocalReferenceLaunch,
) : Closeable {
    /**
     * The cast throws unless the chosen source is a torrent, and fileIndex must be non-null.
     */
    internal val source: TorrentRequest = (launch.choice.source as ResolvedSource.Torrent).request
    /**
     * When true, the surface is shown before loading, the startup loop is skipped, start failure
     * is checked on each poll and no analysis is saved.
     */
    internal val direct = config.direct(source.hash, source.fileIndex!!)
    /**
     * close uses this lock to set stopped and detach the lease together, apart from the instance
     * monitor that event and command hold.
     */
    internal val ownership = Any()
    internal val stopped = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    internal val sampled = AtomicLong(0)
    /**
     * Redirects are not followed, and the 50 s read timeout bounds each blocking stats or stop
     * call.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(50, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    lateinit var directory: Path
        internal set
    internal var backendLease: WarmResourcePool.Lease<LocalReferenceBackend>? = null
    internal var backend: Process? = null
    internal var mpv: Process? = null
    internal var endpoint: JsonObject? = null
    /**
     * This field is volatile because the reader sets it on an IO thread while start's finally
     * block and close cancel it.
     */
    @Volatile internal var reserveCall: Call? = null
    internal val mediaCache = VerifiedStartupMediaCache(config.path.parent.resolve("verified-startup-media-v1").toFile())

    @Volatile internal var media: JsonObject? = null
    @Volatile internal var playbackError: String? = null
    @Volatile var firstFrameMs: Long? = null
        internal set
    @Volatile var stallCount = 0
        internal set
    @Volatile var positionSeconds = 0.0
        internal set

    /**
     * Milliseconds since the click, from monotonic nanos: a difference of 2_500_000_000 ns gives
     * 2500.
     */
    internal fun elapsed(): Long = (System.nanoTime() - launch.clickedNanos) / 1_000_000

    val running: Boolean get() = !stopped.get()

    @Synchronized
    fun event(name: String, details: JsonObject = buildJsonObject { }) {
        // Events are dropped silently until directory is set, so early calls leave no trace.
        if (!::directory.isInitialized) return
        val row = buildJsonObject {
            put("event", name)
            put("at", System.currentTimeMillis())
            put("sinceClickMs", elapsed())
            // Details are added after the fixed keys, so a detail named "event", "at" or
            // "sinceClickMs" replaces that value.
            details.forEach { (key, value) -> put(key, value) }
        }
        Files.writeString(
            directory.resolve("application.jsonl"),
            row.toString() + "\n",
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
        )
    }

    @Synchronized
    fun command(value: String) {
        // Any other command throws IllegalStateException.
        check(value == "release" || value == "pause" || value == "resume" || value == "stop")
        // After stop only "stop" gets through, which lets close reach mpv even though it has
        // already set stopped.
        if (stopped.get() && value != "stop") return
        // Nothing is sent if mpv is null or has exited.
        val stdin = mpv?.takeIf { it.isAlive }?.outputStream ?: return
        stdin.write("$value\n".toByteArray())
        stdin.flush()
    }

    /**
     * This throws if endpoint is not yet set or lacks the key.
     */
    internal fun endpoint(key: String): String = endpoint!!.getValue(key).jsonPrimitive.content

    /**
     * This blocking GET throws on any non-2xx reply and parses the body as a JSON object.
     */
    internal fun stats(): JsonObject = client.newCall(Request.Builder().url(endpoint("stats")).build()).execute().use { response ->
        check(response.isSuccessful)
        Json.parseToJsonElement(response.body.string()).jsonObject
    }

    suspend fun start(
        handle: suspend () -> String,
        original: String?,
        status: (String) -> Unit,
        show: suspend () -> Unit,
    ) {
        coroutineScope {
            // A second call throws "session_already_started" before anything is claimed.
            check(started.compareAndSet(false, true)) { "session_already_started" }
            // This is a holder rather than a local so the startup loop can publish the reader and
            // the finally block can cancel it.
            val reserveReader = Ref.ObjectRef<Deferred<Unit>>()
            try {
                withContext(Dispatchers.IO) { claimBackend() }
                val nativeHandle = handle()
                if (direct) {
                    show()
                    event("surface_shown")
                    event("aurora_startup_bypassed")
                    status("A iniciar diretamente pelo motor Stremio…")
                }
                withContext(Dispatchers.IO) { startLoad(nativeHandle, original) }
                // Progress starts with a single (0, 0) pair.
                val progress = arrayListOf(0L to 0L)
                val plan = Ref.ObjectRef<LocalReferenceStartupPlan>()
                // The loop is capped at 100 s. On timeout, start fails through the finally block
                // with the reserve reader cancelled.
                if (!direct) withTimeout(100_000) {
                    LocalReferenceStartupLoop(this@LocalReferenceSession, plan, reserveReader, Ref.ObjectRef(), progress, original, status, show, this@coroutineScope)(this)
                }
                // Watch playback until three minutes have passed since the first frame.
                while (isActive && !stopped.get()) {
                    // An error set on another thread is raised here as IllegalStateException.
                    playbackError?.let { error(it) }
                    check(mpv?.isAlive == true && backend?.isAlive == true) { "playback_process_closed" }
                    if (direct) withContext(Dispatchers.IO) { checkStartFailure() }
                    val frame = firstFrameMs
                    status(
                        if (frame == null) "A iniciar a imagem…"
                        else "Clique → imagem: %.2f s · Paragens: %d".format(frame / 1_000.0, stallCount),
                    )
                    val first = firstFrameMs
                    // For example, a first frame at 4200 ms and an elapsed time of 184200 ms give
                    // 180000, so observation ends.
                    if (first != null && elapsed() - first >= 180_000L) {
                        event(
                            "observation_complete",
                            buildJsonObject {
                                put("clickToFrameMs", first)
                                put("observedMs", elapsed() - first)
                                put("stalls", stallCount)
                                put("positionSeconds", positionSeconds)
                            },
                        )
                        if (!direct) withContext(Dispatchers.IO) { saveAnalysis(plan) }
                        status("Teste concluído: %.2f s até imagem · 3 minutos observados · %d paragens".format(first / 1_000.0, stallCount))
                        break
                    }
                    // Polls every 250 ms, so status and the end check lag by at most about that
                    // much.
                    delay(250)
                }
            } finally {
                // The call is cancelled first, then the reader; the final cancel runs under
                // NonCancellable so it still runs when start itself was cancelled.
                reserveCall?.cancel()
                reserveReader.element?.cancel()
                withContext(NonCancellable + Dispatchers.IO) { shutdownReserve(this@LocalReferenceSession) }
            }
        }
    }

    internal fun readReserve(scope: CoroutineScope, session: LocalReferenceSession, plan: Ref.ObjectRef<LocalReferenceStartupPlan>, until: Long): Deferred<Unit> =
        scope.async(Dispatchers.IO) { ReserveRangeReader(session, until, plan).read(this) }

    override fun close() {
        val lease =
            synchronized(ownership) {
                // Only the first close proceeds. Detaching the lease under the lock means only one
                // caller closes it.
                if (!stopped.compareAndSet(false, true)) return
                val detached = backendLease
                backendLease = null
                detached
            }
        reserveCall?.cancel()
        // Write errors to a closing pipe are ignored.
        runCatching { command("stop") }
        // mpv gets 3 s to exit after stop before it is killed.
        mpv?.apply { if (!waitFor(3, TimeUnit.SECONDS)) destroyForcibly() }
        runCatching {
            // Posts an empty body to the stop endpoint; any failure is ignored so teardown
            // continues.
            endpoint?.let { client.newCall(Request.Builder().url(endpoint("stop")).post(ByteArray(0).toRequestBody()).build()).execute().close() }
        }
        lease?.close()
        // Cancels calls still in flight and drops pooled connections.
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
        // Logged last, after teardown, as long as directory was set.
        event("closed")
    }
}

/**
 * Stops reserve reading as start leaves. A reader that start has just cancelled may have set a new
 * call after start's own cancel; cancelling the call set now ends that read as well, and the reader
 * clears the field itself.
 */
private fun shutdownReserve(session: LocalReferenceSession) {
    session.reserveCall?.cancel()
}
