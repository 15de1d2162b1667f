package org.example.aurora.desktop

import java.nio.file.Path

import okhttp3.OkHttpClient
import okhttp3.Request

import org.example.aurora.addons.Subtitle
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.player.subtitleMimeType

private fun fetchSubtitle(
    client: OkHttpClient,
    subtitle: Subtitle,
    output: Path,
    i: Int,
    list: MutableList<Subtitle>,
): Result<Unit> = runCatching {
    client.newCall(Request.Builder().url(UrlPolicy(false).validate(subtitle.url)).build())
        .execute().use { response ->
            check(response.isSuccessful)
            // Reads one byte past the 2 MiB limit so an oversized file fails the check below
            // instead of being cut short.
            val bytes = response.body!!.byteStream().readNBytes((2 * 1024 * 1024) + 1)
            check(bytes.size <= 2 * 1024 * 1024)
            val extension = when (subtitleMimeType(subtitle)) {
                "text/vtt" -> "vtt"
                "text/x-ssa" -> "ass"
                else -> "srt"
            }
            val file = output.parent.resolve("subtitle-$i.$extension")
            atomicWrite(file, bytes)
            // The entry is added only after the file is written and points to the local copy.
            list.add(subtitle.copy(url = file.toUri().toString()))
        }
}
