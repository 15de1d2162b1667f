/*
 * Keeps the media facts of played torrent files as small JSON files in one directory, one file per
 * lowercased info-hash and file index. `get` reads a file back only if it is small, parses fully
 * and records the same file length. `put` writes the file and then prunes the directory. `remove`
 * deletes the file. All three synchronize on the instance, so a prune cannot run between another
 * call's check and its read.
 */
package org.example.aurora.player

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.example.aurora.addons.protocolJson

/**
 * The media facts of torrent files that already played, per info-hash and file index, so a later
 * start of the same file skips inspection. An entry counts only for the same file length; at most
 * 200 are kept, newest first.
 */
class VerifiedStartupMediaCache(private val directory: File) {
    /**
     * Lowercases the hash and accepts only 40 hex characters with a non-negative index. For other
     * input it returns null, so `get` answers null and `put` and `remove` do nothing.
     */
    private fun entry(hash: String, index: Int): File? =
        hash.lowercase().takeIf { it.matches(Regex("[a-f0-9]{40}")) && index >= 0 }?.let { File(directory, "$it-$index.json") }

    /**
     * Any failure, such as unreadable text, malformed JSON, a missing key or a wrongly typed
     * value, becomes null through `runCatching`.
     */
    @Synchronized fun get(hash: String, index: Int, length: Long): StartupMedia? = runCatching {
        // A missing file, or one over 64 KiB, is a miss rather than something to parse.
        val file = entry(hash, index)?.takeIf { it.isFile && it.length() <= 65_536 } ?: return null
        val json = protocolJson.parseToJsonElement(file.readText()).jsonObject
        // A file recorded for length 1000 and asked for with 1001 is a miss. A different file
        // under the same hash and index is never served.
        if (json.getValue("length").jsonPrimitive.long != length) return null
        StartupMedia(
            json.getValue("durationMs").jsonPrimitive.long,
            json.getValue("audio").jsonArray.map { it.jsonPrimitive.content },
            json.getValue("audioInfo").jsonPrimitive.content,
            json.getValue("portugueseText").jsonPrimitive.boolean,
        )
    }.getOrNull()

    @Synchronized fun put(hash: String, index: Int, length: Long, media: StartupMedia) {
        val file = entry(hash, index) ?: return
        val json = buildJsonObject {
            put("length", length)
            put("durationMs", media.durationMs)
            put("audio", JsonArray(media.audio.map(::JsonPrimitive)))
            put("audioInfo", media.audioInfo)
            put("portugueseText", media.portugueseText)
        }
        replaceCacheFile(file) { it.writeText(json.toString()) }
        // Counts every `.json` file in the directory, newest modification time first, and deletes
        // all after the 200th. With 201 files, the oldest one goes.
        directory.listFiles { _, name -> name.endsWith(".json") }.orEmpty()
            .sortedByDescending { it.lastModified() }.drop(200).forEach { it.delete() }
    }

    @Synchronized fun remove(hash: String, index: Int) {
        entry(hash, index)?.delete()
    }
}
