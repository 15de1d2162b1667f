/*
 * Keeps a persistent map from keys to ResumeTorrent values, loaded once from a JSON file into a
 * cache and rewritten whole on each change. Reads pass through unprotect and writes through
 * protect, both identity by default. Both public methods are synchronized, so the cache and the
 * file change under one lock.
 */
package org.example.aurora.player

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.example.aurora.addons.protocolJson

class ResumeSourceStore(
    private val file: File,
    private val protect: (ByteArray) -> ByteArray = { it },
    private val unprotect: (ByteArray) -> ByteArray = { it },
) {
    private var loaded: Map<String, ResumeTorrent>? = null

    @Synchronized fun get(key: String): ResumeTorrent? = rows()[key]
    @Synchronized
    fun put(key: String, source: ResumeTorrent) {
        if (rows()[key] == source) return
        // Newest entry first, keeping at most 200 entries.
        val next = (mapOf(key to source) + rows()).entries.take(200)
            .associate { it.key to it.value }.toMutableMap()
        // Adding rows() keeps the old value for an existing key, so the new source is set again
        // here.
        next[key] = source
        val bytes = protocolJson.encodeToString<Map<String, ResumeTorrent>>(next)
            .toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_WRITE_BYTES)
        val parent = requireNotNull(file.absoluteFile.parentFile)
        check(parent.mkdirs() || parent.isDirectory)
        // Write to a temporary file first, then move it over the target.
        val temp = File.createTempFile("resume-", ".tmp", parent)
        try {
            temp.writeBytes(protect(bytes))
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // The cache changes only after the move succeeds; a failed write leaves it as before.
            loaded = next
        } finally {
            temp.delete()
        }
    }
    private fun rows(): Map<String, ResumeTorrent> {
        loaded?.let { return it }
        val value = runCatching {
            // A missing, oversized or undecodable file reads as empty, and that empty map is
            // cached.
            if (!file.isFile || file.length() > MAX_BYTES) emptyMap() else {
                protocolJson.decodeFromString<Map<String, ResumeTorrent>>(
                    String(unprotect(file.readBytes()), Charsets.UTF_8))
            }
        }.getOrDefault(emptyMap())
        loaded = value
        return value
    }

    private companion object {
        const val MAX_BYTES = 4_194_304
        const val MAX_WRITE_BYTES = 3_145_728
    }
}
