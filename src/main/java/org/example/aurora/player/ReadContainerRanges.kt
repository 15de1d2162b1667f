/*
 * Reads every startup range of the given length through the engine in 64 KiB chunks, publishing
 * the current range index and running byte total through the shared atomics.
 */
package org.example.aurora.player

import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun readContainerRanges(
    length: Long,
    containerRange: AtomicInteger,
    engine: TorrentEngine,
    containerBytes: AtomicLong,
) {
    var rangeIndex = 0
    val buffer = ByteArray(64 * 1024)
    for (segment in startupRanges(length)) {
        containerRange.set(rangeIndex++)
        var segmentCursor = segment.first
        while (segmentCursor <= segment.last) {
            currentCoroutineContext().ensureActive()
            val read = engine.read(
                segmentCursor,
                buffer,
                0,
                minOf(
                    buffer.size.toLong(),
                    segment.last - segmentCursor + 1,
                ).toInt(),
            )
            // A non-positive read cannot advance the cursor, so it fails instead of spinning.
            if (read <= 0) {
                throw IOException("container")
            }
            segmentCursor += read
            containerBytes.addAndGet(read.toLong())
        }
    }
}
