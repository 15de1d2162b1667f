/*
 * Turns an external subtitle into a styled ASS file on disk and returns that file's URI, for use
 * as the subtitle source. `prepare` fetches the text from a local file or over HTTP, parses it
 * into cues and caches them by URL. Each call then renders a fresh file into a private temporary
 * directory. `close` deletes that directory and everything written to it.
 */
package org.example.aurora.desktop

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.example.aurora.addons.Subtitle
import org.example.aurora.addons.UrlPolicy

/** Prepares an ASS file from a supported text stream and removes it on close. */
internal class StyledSubtitles : AutoCloseable {
    private val directory = Files.createTempDirectory("aurora-subtitles-")
    /**
     * Keyed by subtitle URL, so a style change re-renders cached cues without fetching or parsing
     * again.
     */
    private val cache = linkedMapOf<String, List<SubtitleCue>>()
    /**
     * Gives each render its own file name, so an earlier file is not overwritten.
     */
    private var sequence = 0

    /**
     * Throws if the text yields no usable cues; a failed parse is not cached, so the next call
     * tries again.
     */
    suspend fun prepare(sub: Subtitle, style: SubtitlePresentation): String = withContext(Dispatchers.IO) {
        val cues = cache.getOrPut(sub.url) {
            parseTextSubtitles(fetchSubtitle(sub.url)).also {
                require(it.isNotEmpty()) {
                    "Esta legenda tem um formato que ainda n\u00e3o permite ajustes de apresenta\u00e7\u00e3o."
                }
            }
        }
        val file = directory.resolve("style-${sequence++}.ass")
        Files.writeString(file, styledSubtitle(cues, style))
        file.toUri().toString()
    }

    private fun fetchSubtitle(address: String): String {
        if (address.startsWith("file:")) {
            val path = Path.of(URI(address))
            // Local files are capped at 2,000,000 bytes, the same limit as downloads.
            require(Files.size(path) <= 2_000_000)
            return Files.readString(path)
        }
        val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(15, TimeUnit.SECONDS).build()
        var current = address
        // Redirects are followed by hand so every hop passes the URL policy.
        repeat(4) {
            UrlPolicy(false).validate(current)
            client
                .newCall(Request.Builder().url(current).build())
                .execute().use { response ->
                    if (response.code in 300..399) {
                        val location = response.header("Location") ?: error("redirect")
                        // A relative Location is resolved against the URL that was just requested.
                        current = response.request.url.resolve(location)
                            ?.toString() ?: error("redirect")
                    } else {
                        check(response.isSuccessful)
                        // Reading one byte past the limit reveals an oversize body: 2,000,001
                        // bytes fails the check below.
                        val bytes = response.body!!.byteStream().readNBytes(2_000_001)
                        require(bytes.size <= 2_000_000)
                        return String(bytes, Charsets.UTF_8)
                    }
                }
        }
        // Reached when four responses in a row were all redirects.
        error("subtitle unavailable")
    }


    /**
     * The files must be deleted first, because a directory that is not empty cannot be removed.
     */
    override fun close() {
        Files.list(directory).use { files -> files.forEach(Files::deleteIfExists) }
        Files.deleteIfExists(directory)
    }
}
