package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import org.example.aurora.addons.protocolJson
import org.example.aurora.iptv.iptvId

/**
 * Per-user outbox of diagnostic reports on disk, one file per report, so reports survive a restart
 * until the service accepts them. Oldest first; at most 100 per user.
 */
internal class DesktopReportQueue(private val directory: Path) {
    class Item(internal val file: Path, val payload: JsonObject)

    private fun folder(user: String): Path = directory.resolve(iptvId(user))

    @Synchronized fun put(user: String, payload: JsonObject) {
        val folder = folder(user)
        atomicWrite(folder.resolve("${System.currentTimeMillis()}-${UUID.randomUUID()}.json"), payload.toString().toByteArray())
        files(folder).dropLast(100).forEach(Files::deleteIfExists)
    }

    @Synchronized fun next(user: String): Item? {
        val file = files(folder(user)).firstOrNull() ?: return null
        return runCatching { Item(file, protocolJson.parseToJsonElement(Files.readString(file)) as JsonObject) }
            .getOrElse { Files.deleteIfExists(file); next(user) }
    }

    /** Moves the report behind the others, so a failing one does not block the rest. */
    @Synchronized fun defer(item: Item) {
        if (Files.exists(item.file)) {
            Files.move(item.file, item.file.resolveSibling("${System.currentTimeMillis()}-${UUID.randomUUID()}.json"))
        }
    }

    @Synchronized fun acknowledge(item: Item) {
        Files.deleteIfExists(item.file)
    }

    private fun files(folder: Path): List<Path> = if (!Files.isDirectory(folder)) emptyList() else
        Files.list(folder).use { paths ->
            paths.filter { it.fileName.toString().endsWith(".json") }.toList()
                .sortedWith(compareBy({ it.fileName.toString().substringBefore('-').toLongOrNull() ?: 0L }, { it.fileName.toString() }))
        }
}
