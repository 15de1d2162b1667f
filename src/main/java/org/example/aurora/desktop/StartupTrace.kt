/*
 * Appends startup events to the file named by the `aurora.startup.trace` property, each with
 * wall-clock time and milliseconds elapsed since this object was initialised; calls are
 * synchronized so that lines from different threads do not interleave.
 */
package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/** Optional startup trace enabled only by setting `aurora.startup.trace`. */
internal object StartupTrace {
    private val start = System.nanoTime()

    @Synchronized
    fun event(event: String, detail: String = "") {
        val path = System.getProperty("aurora.startup.trace") ?: return
        // A failed write is caught and dropped, so tracing problems do not reach the caller.
        runCatching {
            val elapsed = (System.nanoTime() - start) / 1_000_000
            val line = "${System.currentTimeMillis()} elapsedMs=$elapsed $event $detail\n"
            Files.writeString(Path.of(path), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
    }
}
