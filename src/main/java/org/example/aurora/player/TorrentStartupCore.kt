/*
 * Runs torrent playback startup. It prepares the engine, then gets media metadata either from a
 * remembered lookup keyed by file size or from an inspection that is polled against engine
 * transfer failures, and it checks the audio tracks. After that it either starts streaming at once
 * or runs a sustainability phase. In that phase a background reader pulls the startup reserve
 * while a loop polls once a second and feeds byte counts to SustainableStartup until it accepts or
 * returns a rejection reason. Every rejection leaves as StartupRejected carrying a short reason
 * code.
 */
package org.example.aurora.player

import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun inspectWithTransferFailures(failure: () -> String?, inspect: suspend () -> StartupMedia): StartupMedia? =
    supervisorScope {
        val inspection = async { inspect() }
        val media = try {
            while (!inspection.isCompleted) {
                failure()?.let { throw StartupRejected(it) }
                // Each wait is capped at 250 ms, so failure() is polled about four times a second
                // while the inspection is still running.
                withTimeoutOrNull(250) { inspection.join() }
            }
            // This check runs once more after completion, so a failure reported during the last
            // wait takes precedence over a finished result.
            failure()?.let { throw StartupRejected(it) }
            inspection.await()
        } catch (t: Throwable) {
            // The inspection is cancelled and joined before rethrowing, so it has stopped before
            // the exception leaves the scope.
            inspection.cancelAndJoin()
            throw t
        }
        inspection.cancelAndJoin()
        media
    }

fun requireStartupAudio(original: String?, audio: List<String>) {
    // An empty list is checked first, so "audio_unavailable" takes precedence over
    // "original_missing".
    if (audio.isEmpty()) throw StartupRejected("audio_unavailable")
    if (missingOriginalAudio(original, audio)) throw StartupRejected("original_missing")
}

/**
 * Prepares the torrent for playback and returns the inspected media once startup is accepted.
 */
suspend fun prepareTorrentStartupCore(
    engine: TorrentEngine,
    originalAudio: String?,
    positionMs: Long = 0,
    inspect: suspend () -> StartupMedia,
    onPhase: (String) -> Unit = {},
    onAudio: (String) -> Unit = {},
    onMetrics: (Map<String, Number>) -> Unit = {},
    proven: Boolean = false,
    onPrepared: suspend () -> Unit = {},
    deferBufferTimeout: (Long) -> Boolean = { false },
    onInspected: (StartupMedia) -> Unit = {},
    rememberedMedia: (Long) -> StartupMedia? = { null },
): StartupMedia {
    var size = 0L
    // size is assigned inside the lambda, and the remembered lookup, the gate and the container
    // reads all use it.
    prepareNativeStartup { size = engine.prepare() }
    onPrepared()
    // When a remembered entry is found, inspection is skipped and a container warm-up phase runs
    // later instead.
    val remembered = withContext(Dispatchers.IO) { rememberedMedia(size) }
    if (proven && remembered == null) prepareNativeStartup { engine.prefetchProvenStartup() }
    onPhase(if (remembered == null) "media" else "remembered_media")
    val media = remembered
        ?: inspectWithTransferFailures(engine::failureReason, inspect)
        ?: throw StartupRejected("duration_unknown")
    // Exceptions from onInspected are swallowed, so this callback cannot abort startup.
    try {
        onInspected(media)
    } catch (e: Exception) {
    }
    onAudio(media.audioInfo)
    requireStartupAudio(originalAudio, media.audio)
    // Engines that stream without a reserve skip the gate entirely, and playback starts right
    // after the audio check.
    if (engine.streamsWithoutReserve()) {
        onPhase("streaming")
        prepareNativeStartup { engine.activatePlayback() }
        return media
    }
    val gate = try {
        SustainableStartup(size, media.durationMs, positionMs, proven)
    } catch (e: IllegalArgumentException) {
        throw StartupRejected("duration_unknown")
    }

    if (remembered != null) {
        onPhase("container")
        prepareNativeStartup {
            engine.prepareContainerReads()
            engine.prefetchStartupReserve(gate.startByte, gate.bufferBytes)
        }
        val begin = System.nanoTime() / 1_000_000
        val containerBytes = AtomicLong()
        val containerRange = AtomicInteger()
        // Warm-up is limited to 25 s, and withTimeoutOrNull yields null on timeout, so any result
        // other than true means rejection.
        val warmed = withTimeoutOrNull(25_000) {
            withStartupReader(
                { readContainerRanges(size, containerRange, engine, containerBytes) },
                engineCancel(engine),
            ) { reader -> reportMetrics(reader, onMetrics, containerRange, containerBytes, begin, engine) }
            true
        }
        if (warmed != true) throw StartupRejected("media_probe_timeout")
    }
    onPhase("sustainability")
    prepareNativeStartup { engine.activatePlayback() }
    val begin = System.nanoTime() / 1_000_000
    val baseline = withContext(Dispatchers.IO) { engine.received() }
    // The gate is seeded with the received count from before the reader starts, with zero sampled
    // bytes.
    gate.observe(begin, baseline, 0)
    val sampledBytes = AtomicLong()
    withStartupReader({
        val chunk = ByteArray(65536)
        while (sampledBytes.get() < gate.bufferBytes) {
            currentCoroutineContext().ensureActive()
            // Each read asks for at most 64 KiB, clamped to the remaining reserve. For example,
            // with bufferBytes 100,000 the second read asks for 34,464.
            val read =
                engine.read(
                    gate.startByte + sampledBytes.get(),
                    chunk,
                    0,
                    minOf(chunk.size.toLong(), gate.bufferBytes - sampledBytes.get()).toInt(),
                )
            // A read of zero or fewer bytes ends the reader with an I/O failure.
            if (read <= 0) throw IOException("startup")
            sampledBytes.addAndGet(read.toLong())
        }
    }, engine::cancel) { reader ->
        while (true) {
            currentCoroutineContext().ensureActive()
            // Awaiting a completed reader rethrows its failure into this loop; on success the call
            // just returns.
            if (reader.isCompleted) reader.await()
            val now = System.nanoTime() / 1_000_000
            val received = withContext(Dispatchers.IO) { engine.received() }
            // Because of the short-circuit, the engine completion check runs on IO only once the
            // whole reserve has been sampled.
            val complete = sampledBytes.get() >= gate.bufferBytes &&
                withContext(Dispatchers.IO) { isEngineComplete(engine) }
            val ready = gate.observe(now, received, sampledBytes.get(), complete)
            onMetrics(mapOf("rate" to gate.recentRate.toLong(), "durationMs" to media.durationMs,
                "sizeBytes" to size, "sampledBytes" to sampledBytes.get(), "averageRate" to gate.averageRate.toLong(),
                "sustainedRate" to gate.sustainedRate.toLong(), "requiredRate" to gate.requiredRate.toLong(),
                "targetRate" to (gate.requiredRate * 1.5).toLong(), "bufferTargetBytes" to gate.bufferBytes,
                "phaseElapsedMs" to now - begin))
            if (ready) return@withStartupReader
            val reason = gate.rejection(now - begin, sampledBytes.get())
            if (reason != null) {
                // Only "buffer_timeout" can be deferred by the callback, and a deferred timeout
                // keeps polling; any other reason throws at once.
                if (reason != "buffer_timeout" || !deferBufferTimeout(now - begin)) {
                    throw StartupRejected(reason)
                }
            }
            delay(1_000)
        }
    }
    return media
}
