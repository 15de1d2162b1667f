package org.example.aurora.player

import java.io.File
import java.io.RandomAccessFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal fun runtimeCleanupCompleted(log: File): Boolean = runCatching {
    RandomAccessFile(log, "r").use { file ->
        // Only the tail of the log is inspected.
        val bytes = ByteArray(minOf(file.length(), 4096L).toInt())
        // For a log shorter than 4096 bytes, this reads the whole file from offset 0.
        file.seek(file.length() - bytes.size)
        file.readFully(bytes)
        // The first line of the tail may be cut off. Parse failures count as no match, and any
        // error yields false.
        String(bytes, Charsets.UTF_8).lineSequence().any { line ->
            line.contains("cleanup_complete") &&
                runCatching { Json.parseToJsonElement(line) as? JsonObject }.getOrNull()
                    ?.get("event")
                    ?.jsonPrimitive
                    ?.contentOrNull == "cleanup_complete"
        }
    }
}.getOrDefault(false)
