package org.example.aurora.desktop

import java.io.FileOutputStream
import java.nio.file.Path

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun DesktopDownloads.resumeTorrentDownload(
    partial: Path,
    offset: Long,
    total: Long,
    allowed: () -> Boolean,
    torrent: DesktopTorrent,
    video: SavedVideo,
) {
    // Append mode continues after the bytes already in the partial file, so its length should
    // equal offset.
    FileOutputStream(partial.toFile(), true).use { out ->
        val buffer = ByteArray(64 * 1024)
        var done = offset
        var lastProgress = System.nanoTime()
        while (done < total) {
            currentCoroutineContext().ensureActive()
            check(allowed())
            // Never asks for bytes past total.
            val read = torrent.engine.read(done, buffer, 0, minOf(buffer.size.toLong(), total - done).toInt())
            // A read of zero or less fails instead of looping forever.
            check(read > 0)
            out.write(buffer, 0, read)
            done += read
            val now = System.nanoTime()
            if (now - lastProgress >= java.util.concurrent.TimeUnit.SECONDS.toNanos(1)) {
                update(video.id) { it.copy(downloaded = done) }
                lastProgress = now
            }
        }
        // Flushes the bytes to disk before the caller uses the file.
        out.fd.sync()
    }
}
