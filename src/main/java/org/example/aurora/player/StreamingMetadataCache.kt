package org.example.aurora.player

import java.io.File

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
            directory.mkdirs()
            val temporary = File.createTempFile("metadata-", ".tmp", directory)
            try {
                source.copyTo(temporary, overwrite = true)
                if (file.exists()) file.delete()
                temporary.renameTo(file)
            } finally {
                temporary.delete()
            }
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
