/*
 * Runs one speculative 2 MiB prefetch for a torrent source candidate in its own temporary
 * directory, then either hands it to a caller or tears it down. A background job waits for one of
 * two shared slots, prepares the engine and reads ahead until the lease is taken, stopped or full.
 * A caller adopts the lease with take and then calls consume, or drops it with discard or
 * discardUnconsumed. Every path frees the slot at most once, and only discard deletes the
 * directory and completes cleaned.
 */
package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.StreamingTorrentEngine
import org.example.aurora.player.TorrentEngine

/** One owned, discardable metadata and 2 MiB prefetch for a source candidate. */
class SpeculativeLease(
    val choice: SourceChoice,
    cache: Path,
    private val scope: CoroutineScope,
    factory: (Path, SourceChoice, () -> Boolean) -> TorrentEngine = { dir, item, allowed ->
        NativeTorrent.configure()
        StreamingTorrentEngine(
            dir.toFile(),
            (item.source as ResolvedSource.Torrent).request.withPublicTrackers(true),
        ) { allowed() }.withDiscoveryCache(speculativeDiscovery(cache, item).toFile())
    },
) {
    /** Temporary directory owned by this lease. The engine writes only here or under [discovery]. */
    val directory: Path = Files.createTempDirectory(Files.createDirectories(cache), "speculative-")
    private val discovery = speculativeDiscovery(cache, choice)
    // stopped, handed and consumed are set once each under the object lock; only discardUnconsumed
    // resets handed, so discard can run.
    private val stopped = AtomicBoolean()
    private val handed = AtomicBoolean()
    private val consumed = AtomicBoolean()
    private val cleaned = CompletableDeferred<Unit>()

    // True only while this lease holds a permit from slots, so the permit is released at most
    // once.
    private val slot = AtomicBoolean()
    @Volatile
    private var reader: Thread? = null

    @Volatile
    var failed: Boolean = false
        private set

    @Volatile
    var delivered: Long = 0L
        private set

    /** Engine built for this lease; source-scoped metadata stays outside [directory]. */
    val engine: TorrentEngine = SpeculativeMetadataOwners.acquire(discovery).let { factory(directory, choice, { !stopped.get() }) }

    // Reads in 64 KiB chunks from offset 0 up to min(size, 2 MiB). For a 100,000-byte source, the
    // first read asks for 65,536 bytes and the second for 34,464.
    private val work: Job = scope.launch(Dispatchers.IO) {
        val thread = Thread.currentThread()
        reader = thread
        try {
            slots.acquire()
            slot.set(true)
            // If consume ran before the permit arrived, its releaseSlot found no slot to free, so
            // the permit is returned here.
            if (consumed.get()) releaseSlot()
            if (stopped.get()) return@launch
            val size = engine.prepare()
            val buffer = ByteArray(64 * 1024)
            val target = minOf(size, 2L * 1024 * 1024)
            while (!handed.get() && !stopped.get() && delivered < target) {
                val read = engine.read(delivered, buffer, 0, minOf(buffer.size.toLong(), target - delivered).toInt())
                // A zero or negative read ends the prefetch early without marking the lease
                // failed.
                if (read <= 0) break
                delivered += read.toLong()
            }
        } catch (cause: Exception) {
            // Errors caused by a handoff or a discard are expected and are not recorded as a
            // failure.
            if (handed.get() || stopped.get()) return@launch
            failed = true
            StartupTrace.event("prefetch_failed", "id=${speculativeKey(choice)} reason=${cause.javaClass.simpleName}")
        } finally {
            engine.releaseReader(thread)
            reader = null
        }
    }

    // Returns null if the lease was stopped, failed or already taken. Otherwise it releases the
    // prefetch thread's hold on the engine so the adopter can read.
    fun take(): SpeculativeLease? = synchronized(this) {
        if (stopped.get() || failed || !handed.compareAndSet(false, true)) return null
        reader?.let(engine::releaseReader)
        StartupTrace.event("prefetch_adopted", "id=${speculativeKey(choice)} readBytes=$delivered")
        this
    }

    fun discard(): Unit = synchronized(this) {
        // Does nothing once the lease is handed or already stopped, so cleanup runs only once.
        if (handed.get() || !stopped.compareAndSet(false, true)) return@synchronized
        engine.cancel()
        work.cancel()
        scope.launch(Dispatchers.IO) {
            try {
                work.join()
                engine.close()
            } finally {
                // Slot, metadata ownership and files are released even if join or close fails.
                releaseSlot()
                SpeculativeMetadataOwners.release(discovery)
                // Reverse order deletes children before their parent directories.
                Files.walk(directory).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
                StartupTrace.event("prefetch_cleaned", "id=${speculativeKey(choice)}")
                cleaned.complete(Unit)
            }
        }
    }

    /** Marks the handed lease as consumed, frees its slot, and keeps its owned metadata. */
    fun consume(): Unit = synchronized(this) {
        // Fails unless the lease was taken, is not stopped and is consumed for the first time.
        check(handed.get() && !stopped.get() && consumed.compareAndSet(false, true))
        releaseSlot()
        SpeculativeMetadataOwners.keep(discovery)
        SpeculativeMetadataOwners.release(discovery)
    }

    /** Discards a handed lease that was never consumed. */
    fun discardUnconsumed() = synchronized(this) {
        if (!consumed.get()) {
            // Clears handed so discard's guard lets teardown proceed.
            handed.set(false)
            discard()
        }
    }

    // Throws a timeout if cleanup has not finished within 20 seconds. It never completes unless
    // discard ran.
    suspend fun awaitCleanup() = withTimeout(20_000) { cleaned.await() }

    private fun releaseSlot() {
        if (slot.compareAndSet(true, false)) slots.release()
    }

    companion object {
        /**
         * Shared by all leases, so at most two prefetches hold a slot at the same time.
         */
        private val slots = Semaphore(2)
    }
}
