package org.example.aurora.player

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Keeps the torrent runtime's metadata.torrent per info-hash, so a later open of the same torrent
 * hands the runtime its metadata (staged as cached-metadata.torrent) instead of waiting for peers.
 * Entries follow TorrentDiscoveryCache's rules: at most 16, for 7 days, 2 MiB each.
 */
internal class StreamingMetadataCache(private val directory: File) {
    private fun entry(hash: String): File? =
        hash.takeIf { it.matches(Regex("[a-f0-9]{40}")) }?.let { File(directory, "$it.torrent") }

    @Synchronized fun stage(hash: String, target: File): Boolean = runCatching {
        val file = entry(hash) ?: return false
        val age = System.currentTimeMillis() - file.lastModified()
        if (!file.isFile || file.length() !in 1..MAX_BYTES || age !in 0..TTL) return false
        file.copyTo(target, overwrite = true)
        true
    }.getOrDefault(false)

    @Synchronized fun remember(hash: String, source: File) {
        runCatching {
            val file = entry(hash) ?: return
            if (!source.isFile || source.length() !in 1..MAX_BYTES) return
            replaceCacheFile(file) { source.copyTo(it, overwrite = true) }
            directory.listFiles { _, name -> name.matches(Regex("[a-f0-9]{40}\\.torrent")) }.orEmpty()
                .sortedByDescending { it.lastModified() }
                .filterIndexed { index, old -> index >= MAX_ENTRIES || System.currentTimeMillis() - old.lastModified() > TTL }
                .forEach { it.delete() }
        }
    }

    private companion object {
        const val MAX_BYTES = 2L shl 20
        const val MAX_ENTRIES = 16
        const val TTL = 7L * 24 * 60 * 60 * 1000
    }
}

/**
 * Writes a cache file beside [target] and moves it over the old one, so a reader never sees a
 * half-written entry; the temporary file is gone either way.
 */
internal fun replaceCacheFile(target: File, write: (File) -> Unit) {
    target.parentFile.mkdirs()
    val temporary = File.createTempFile("cache-", ".tmp", target.parentFile)
    try {
        write(temporary)
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    } finally {
        temporary.delete()
    }
}
