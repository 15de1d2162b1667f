package org.example.aurora.desktop

import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import okhttp3.OkHttpClient
import okhttp3.Request

import org.example.aurora.addons.UrlPolicy
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice

private suspend fun DesktopDownloads.downloadVideoBody(
    direct: ResolvedSource.Direct,
    output: Path,
    row: SavedVideo,
    choice: SourceChoice,
    partial: Path,
    allowed: () -> Boolean,
    transferred: AtomicLong,
) {
    // Redirects are off so only the URL checked by UrlPolicy is fetched; a 3xx response then fails
    // the success check.
    val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    http.newCall(
        Request.Builder().url(UrlPolicy(false).validate(direct.url))
            .header("Accept-Encoding", "identity").build(),
    ).execute().use { response ->
        check(response.isSuccessful)
        val body = checkNotNull(response.body)
        val total = body.contentLength()
        // An unknown length (-1) or an empty body is rejected.
        check(total > 0L)
        // Keep a 64 MiB margin of free space beyond the download size.
        check(Files.getFileStore(output.parent).usableSpace > total + 64L * 1024 * 1024)
        update(row.id) {
            it.copy(
                status = "downloading",
                downloaded = 0,
                total = total,
                stream = choice.stream,
                addon = choice.addon,
                error = "",
            )
        }
        body.byteStream().use { input ->
            FileOutputStream(partial.toFile()).use { out ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                var lastProgress = System.nanoTime()
                while (true) {
                    currentCoroutineContext().ensureActive()
                    check(allowed())
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    done += read
                    // Fails as soon as the body runs past the announced length.
                    check(done <= total)
                    transferred.set(done)
                    val now = System.nanoTime()
                    // Progress is stored at most once per second. The live count goes through
                    // transferred instead.
                    if (now - lastProgress >= java.util.concurrent.TimeUnit.SECONDS.toNanos(1)) {
                        update(row.id) { it.copy(downloaded = done) }
                        lastProgress = now
                    }
                }
                // A body shorter than announced fails here.
                check(done == total)
                // Flushes the bytes to disk before the partial file is moved into place.
                out.fd.sync()
            }
        }
    }
}
