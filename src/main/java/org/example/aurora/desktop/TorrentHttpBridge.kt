/*
 * Serves one fixed-length byte source over a loopback HTTP endpoint whose path contains a random
 * token, answering GET and HEAD with the range from ByteRange.parse. Each GET becomes the current
 * transfer, and registering a newer one stops the older one, whose copy loop quits once it is no
 * longer current. Calls to the read callback are serialized through a fair single-permit semaphore
 * and copied out in 64 KiB chunks. Each GET transfer is released exactly once, and that release
 * calls onReadFinished. close marks the bridge closed, stops the active transfer, then stops the
 * server and worker pool.
 */
package org.example.aurora.desktop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class TorrentHttpBridge(
    private val length: Long,
    private val onReadFinished: (Thread) -> Unit = {},
    private val read: (offset: Long, buffer: ByteArray, start: Int, size: Int) -> Int,
) : Closeable {
    // Tracing happens only when the system property is set; otherwise every trace call is skipped
    // through the null.
    private val trace = if (System.getProperty("aurora.startup.trace") == null) {
        null
    } else {
        BridgeTrace()
    }
    // 32 random bytes encode to a 43-character URL-safe path segment, so the endpoint cannot be
    // guessed from the port alone.
    private val token = Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(ByteArray(32).apply(SecureRandom()::nextBytes))
    // Four daemon workers cap concurrent exchanges at four and do not keep the JVM alive.
    private val pool: ExecutorService = Executors.newFixedThreadPool(4) { worker ->
        Thread(worker, "aurora-media-http").apply { isDaemon = true }
    }
    // Port 0 lets the OS pick a free port; url and the Host check read the bound port back.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 4)
    // With one permit, only one read call runs at a time across all exchanges, and fairness grants
    // waiting exchanges their turn in arrival order.
    private val reader = Semaphore(1, true)
    // Holds the only GET allowed to keep streaming; loops compare against it by identity.
    private val current = AtomicReference<Transfer?>()

    @Volatile
    private var closed = false

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/$token/video"

    init {
        require(length > 0)
        server.executor = pool
        server.createContext("/") { exchange ->
            var transfer: Transfer? = null
            var rangeTrace: RangeTrace? = null
            var result = "incomplete"
            try {
                val headers = exchange.requestHeaders
                // Only the secret path on the loopback host is served, and never to browser origins.
                if (
                    exchange.requestURI.rawPath != "/$token/video" ||
                    exchange.requestURI.rawQuery != null ||
                    headers.getFirst("Host") != "127.0.0.1:${server.address.port}" ||
                    headers.containsKey("Origin")
                ) {
                    exchange.sendResponseHeaders(403, -1)
                    return@createContext
                }
                if (exchange.requestMethod !in setOf("GET", "HEAD")) {
                    exchange.sendResponseHeaders(405, -1)
                    return@createContext
                }
                // Any exception from parsing the Range header is answered with 416 and the full
                // length.
                val parsed = runCatching {
                    ByteRange.parse(headers.getFirst("Range"), length)
                }
                if (parsed.isFailure) {
                    exchange.responseHeaders.set("Content-Range", "bytes */$length")
                    exchange.sendResponseHeaders(416, -1)
                    return@createContext
                }
                val range = parsed.getOrThrow()
                rangeTrace = trace?.let { RangeTrace(it, range, exchange.requestMethod) }
                if (exchange.requestMethod == "GET") {
                    // Registering before sending headers makes an older GET's loop see a mismatch;
                    // stopping it interrupts its thread and closes its exchange.
                    val owner = Transfer(Thread.currentThread(), exchange, rangeTrace)
                    transfer = owner
                    current.getAndSet(owner)?.let { stop(it, "superseded") }
                }
                exchange.responseHeaders["Content-Type"] = "application/octet-stream"
                exchange.responseHeaders["Cache-Control"] = "no-store"
                exchange.responseHeaders["Accept-Ranges"] = "bytes"
                exchange.responseHeaders["Content-Length"] = range.size.toString()
                // 206 and Content-Range are sent only when the request carried a Range header.
                val partial = headers.containsKey("Range")
                if (partial) {
                    exchange.responseHeaders["Content-Range"] =
                        "bytes ${range.first}-${range.last}/$length"
                }
                // HEAD passes -1 so no body is expected, though Content-Length still reports the
                // range size.
                exchange.sendResponseHeaders(if (partial) 206 else 200, if (exchange.requestMethod == "HEAD") -1 else range.size)
                if (exchange.requestMethod == "HEAD") {
                    result = "headers"
                    return@createContext
                }
                val buffer = ByteArray(64 * 1024)
                exchange.responseBody.use { output ->
                    var offset = range.first
                    while (
                        !closed &&
                        !Thread.currentThread().isInterrupted &&
                        current.get() === transfer &&
                        offset <= range.last
                    ) {
                        // Waiting for the read permit is capped at 30 seconds; on timeout the
                        // response ends short.
                        if (!reader.tryAcquire(30, TimeUnit.SECONDS)) {
                            result = "reader_timeout"
                            break
                        }
                        val count = try {
                            // Rechecks after acquiring, because the transfer may have been
                            // superseded or closed during the wait; -1 then ends the loop.
                            if (
                                closed ||
                                Thread.currentThread().isInterrupted ||
                                current.get() !== transfer
                            ) {
                                -1
                            } else {
                                read(
                                    offset,
                                    buffer,
                                    0,
                                    minOf(buffer.size.toLong(), range.last - offset + 1).toInt(),
                                )
                            }
                        } finally {
                            // Releasing in finally keeps a throwing read from blocking every other
                            // exchange.
                            reader.release()
                        }
                        if (count <= 0) {
                            result = "upstream_end"
                            break
                        }
                        output.write(buffer, 0, count)
                        offset += count
                        rangeTrace?.wrote(count)
                    }
                    // Only a fully written range counts as complete; earlier breaks keep their own
                    // result.
                    if (offset > range.last) result = "complete"
                }
            } catch (_: Exception) {
                // Includes write failures caused when stop closes this exchange from another
                // thread.
                result = "io_end"
            } finally {
                // Releases first so onReadFinished runs, then clears current only if it still
                // holds this transfer, so a newer GET stays registered.
                transfer?.let(::release)
                transfer?.let { current.compareAndSet(it, null) }
                exchange.close()
                // Clears any interrupt left by stop so the pooled thread is reused uninterrupted.
                Thread.interrupted()
                rangeTrace?.finish(result)
            }
        }
        server.start()
    }

    // The lock plus compareAndSet make release run once per transfer; a cancel reason also records
    // the cancellation and interrupts the streaming thread.
    private fun release(transfer: Transfer, cancelReason: String? = null) {
        synchronized(transfer) {
            if (!transfer.released.compareAndSet(false, true)) return
            cancelReason?.let {
                transfer.trace?.cancel(it)
                transfer.thread.interrupt()
            }
            runCatching { onReadFinished(transfer.thread) }
        }
    }

    private fun stop(transfer: Transfer, reason: String) {
        release(transfer, reason)
        // Closing the exchange unblocks a write stuck on the socket.
        transfer.exchange.close()
    }

    // Setting closed first lets loops exit at their next check before the server stops.
    override fun close() {
        closed = true
        current.getAndSet(null)?.let { stop(it, "bridge_closed") }
        server.stop(0)
        pool.shutdownNow()
    }

    // Gives each traced bridge an id and counts its ranges.
    private class BridgeTrace {
        val id = traceBridgeIds.incrementAndGet()
        val ranges = AtomicLong()
    }

    private class RangeTrace(
        bridge: BridgeTrace,
        val range: ByteRange,
        method: String,
    ) {
        private val identity = "bridge=${bridge.id} range=${bridge.ranges.incrementAndGet()}"
        private val started = System.nanoTime()
        private var writtenBytes = 0L
        /**
         * -1 means nothing has been written yet.
         */
        private var firstWriteAfterMs = -1L

        /**
         * Set by release on another thread, so finish reads it as volatile.
         */
        @Volatile
        private var cancellation: String? = null
        private var cancelledAfterMs = -1L

        private fun elapsedMs() = (System.nanoTime() - started) / 1_000_000

        init {
            StartupTrace.event(
                "decoder_http_start",
                "$identity method=$method first=${range.first} last=${range.last} requestedBytes=${range.size}",
            )
        }

        fun wrote(count: Int) {
            writtenBytes += count
            if (firstWriteAfterMs < 0) {
                firstWriteAfterMs = elapsedMs()
                StartupTrace.event(
                    "decoder_http_first_write",
                    "$identity afterMs=$firstWriteAfterMs writtenBytes=$writtenBytes",
                )
            }
        }

        fun cancel(reason: String) {
            cancelledAfterMs = elapsedMs()
            cancellation = reason
        }

        fun finish(result: String) {
            StartupTrace.event(
                "decoder_http_end",
                "$identity afterMs=${elapsedMs()} result=${cancellation ?: result} " +
                    "writtenBytes=$writtenBytes nextOffset=${range.first + writtenBytes} " +
                    "firstWriteAfterMs=$firstWriteAfterMs cancelledAfterMs=$cancelledAfterMs",
            )
        }
    }

    // Being a data class does not matter to current, which compares by identity.
    private data class Transfer(
        val thread: Thread,
        val exchange: HttpExchange,
        val trace: RangeTrace?,
        val released: AtomicBoolean = AtomicBoolean(),
    )

    private companion object {
        /**
         * Shared across all bridges so trace ids stay distinct within the process.
         */
        val traceBridgeIds = AtomicLong()
    }
}
