/*
 * Streams byte ranges of a payload from a loopback HTTP endpoint. Each calling thread keeps one
 * open ranged response, so sequential reads continue that response instead of sending a new
 * request. read either continues the thread's Reader or disposes it and opens a Range request that
 * runs to the end of the payload. Active checks come before and after each blocking step, and any
 * error disposes the reader. release, cancel and an optional StreamingReaderScope can cancel
 * readers from other threads, and Reader waits until the reading thread is done before it closes
 * the response.
 */
package org.example.aurora.player

import java.io.IOException
import java.io.InputStream
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The client talks only to a loopback endpoint, so proxies, redirects, TLS and silent retries are
 * all off. A failed range request is never reissued behind the reader's back, so no idle
 * connection is kept either: the runtime closes one it has left idle (after 5 s), and a range
 * sent on it would fail.
 */
internal class StreamingPayloadReaders(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectionSpecs(listOf(ConnectionSpec.CLEARTEXT))
        .retryOnConnectionFailure(false)
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build(),
    private val alive: () -> Unit,
) {
    // A response is only closed once the reader is both cancelled and no longer in use.
    private class Reader(
        val call: Call,
        var next: Long,
        val end: Long,
        val scope: StreamingReaderScope?,
    ) {
        private val lifecycle = Any()
        private var response: Response? = null
        /**
         * Starts true because the read that creates a reader is already using it, and that read
         * never calls beginUse.
         */
        private var inUse = true
        private var cancelled = false
        private var responseClosed = false
        var input: InputStream? = null

        /**
         * Called only when an existing reader is continued; check(!inUse) fails if the reader is
         * entered again without a finishUse in between.
         */
        fun beginUse() = synchronized(lifecycle) {
            if (cancelled) throw IOException("cancelled")
            check(!inUse)
            inUse = true
        }

        fun setResponse(value: Response) = synchronized(lifecycle) {
            response = value
        }

        /**
         * Must run under lifecycle. It returns the response only when the reader is cancelled,
         * idle and has a response, and only once, so exactly one caller closes it outside the
         * lock.
         */
        private fun closeWhenIdle(): Response? {
            val value = response
            if (inUse || !cancelled || responseClosed || value == null) return null
            responseClosed = true
            return value
        }

        fun finishUse() {
            val closing = synchronized(lifecycle) {
                inUse = false
                closeWhenIdle()
            }
            closing?.close()
        }

        /**
         * Cancelling the call first makes a blocked execute or body read fail. If a read is still
         * in progress, the response stays open and finishUse closes it on the reading thread.
         */
        fun cancel() {
            scope?.unregister(this)
            call.cancel()
            val closing = synchronized(lifecycle) {
                cancelled = true
                closeWhenIdle()
            }
            // The close is handed to the shared daemon executor so that cancel, which may run on a
            // scope or control thread, does not block on it.
            closing?.let { value ->
                responseCleanup.execute {
                    runCatching { value.close() }
                }
            }
        }
    }

    private val readers = ConcurrentHashMap<Thread, Reader>()
    private val stopped = AtomicBoolean()

    private fun active(thread: Thread, reader: Reader) {
        reader.scope?.checkActive()
        alive()
        // The identity check catches a reader that release or cancel removed, or that was
        // replaced, while this read was blocked.
        if (stopped.get() || reader.call.isCanceled() || readers[thread] !== reader) {
            throw IOException("cancelled")
        }
    }

    private fun dispose(thread: Thread, reader: Reader) {
        readers.remove(thread, reader)
        reader.cancel()
    }

    fun read(
        endpoint: String,
        size: Long,
        position: Long,
        bytes: ByteArray,
        start: Int,
        count: Int,
        scope: StreamingReaderScope? = null,
    ): Int {
        require(size >= 0 && position >= 0 && start >= 0 && count >= 0 && start <= bytes.size - count)
        scope?.checkActive()
        alive()
        if (stopped.get()) throw IOException("cancelled")
        // Zero-length reads return 0, and reads at or past size return -1, before any request is
        // made.
        if (count == 0) return 0
        if (position >= size) return -1
        val thread = Thread.currentThread()
        val previous = readers[thread]
        // Example: after a 512-byte read from 100, next is 612, so a read at 612 in the same scope
        // continues; a read at 700 or from another scope disposes the reader and opens a new
        // request.
        val reader = if (
            previous != null &&
            previous.scope === scope &&
            previous.next == position &&
            position <= previous.end
        ) {
            previous.beginUse()
            previous
        } else {
            previous?.let { dispose(thread, it) }
            val url = endpoint.toHttpUrl()
            // Only plain loopback endpoints without credentials or fragments are accepted.
            if (url.scheme != "http" || url.host != "127.0.0.1" ||
                url.username.isNotEmpty() || url.password.isNotEmpty() || url.fragment != null
            ) {
                throw IOException("invalid_engine_endpoint")
            }
            // For size 1000 and position 100 this sends bytes=100-999, and later sequential reads
            // keep consuming that same response.
            val chunkEnd = size - 1
            val request = Request.Builder()
                .url(url)
                .header("Range", "bytes=$position-$chunkEnd")
                .build()
            val created = Reader(client.newCall(request), position, chunkEnd, scope)
            readers.put(thread, created)?.cancel()
            // If the scope is already cancelled, register runs dispose at once, and the following
            // active check throws.
            scope?.register(created) { dispose(thread, created) }
            created
        }
        return try {
            active(thread, reader)
            if (reader.input == null) {
                val response = reader.call.execute()
                reader.setResponse(response)
                val expectedRange = "bytes $position-${reader.end}/$size"
                // Only a 206 with an exactly matching Content-Range, such as bytes 100-999/1000,
                // is accepted. The response is stored first, so a failure here still closes it
                // through dispose and finishUse.
                if (response.code != 206 || response.header("Content-Range") != expectedRange) {
                    throw IOException("invalid_engine_range")
                }
                reader.input = response.body.byteStream()
                active(thread, reader)
            }
            val input = requireNotNull(reader.input)
            // Caps the read at the bytes left in the range: a count of 4096 at position 100 with
            // end 999 asks for 900.
            val available = minOf(count.toLong(), reader.end - position + 1L).toInt()
            val read = input.read(bytes, start, available)
            active(thread, reader)
            // A stream that ends before the range is complete is an error, not end of file.
            if (read <= 0) throw IOException("short_engine_range")
            reader.next += read
            read
        } catch (error: Throwable) {
            // dispose cancels while inUse is still true, so the finishUse in finally is what
            // closes the response, on this thread.
            dispose(thread, reader)
            throw error
        } finally {
            reader.finishUse()
        }
    }

    fun release(thread: Thread) {
        readers.remove(thread)?.cancel()
    }

    fun cancel() {
        stopped.set(true)
        for ((thread, reader) in readers) {
            // Because remove succeeds for only one caller, a given reader is cancelled once even
            // when this loop races with dispose or release.
            if (readers.remove(thread, reader)) reader.cancel()
        }
        client.connectionPool.evictAll()
    }

    private companion object {
        val responseCleanup: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "aurora-response-cleanup").apply { isDaemon = true }
        }
    }
}
