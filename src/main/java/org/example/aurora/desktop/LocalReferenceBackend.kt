package org.example.aurora.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One prepared run of the local reference test, made before the click: a run directory beside the
 * config (the session logs application.jsonl there), the torrent runtime from the resources folder
 * answering stats, open, start, stop and url, and the player waiting for its load line. A streaming
 * backend is opened by the session for its source; any other is opened here for the config's hash.
 * Nothing is fetched before start. The config's trackers are the only ones the runtime announces to.
 */
internal class LocalReferenceBackend(val config: LocalReferenceConfig) {
    val streaming = config.json["startupMode"]?.jsonPrimitive?.content == "streaming"
    val direct = config.direct(config.value("hash"), 0)
    val directory: Path = Files.createDirectories(
        config.path.parent.resolve("local-reference-runs").resolve("${System.currentTimeMillis()}-${UUID.randomUUID()}"),
    )
    val process: Process
    val endpoint: JsonObject
    val player: Process

    init {
        val resources = File(checkNotNull(System.getProperty("compose.application.resources.dir")) { "reference_resources_missing" })
        val runtime = File(resources, "torrent-runtime")
        val node = File(runtime, "node.exe").path
        val root = directory.toFile()
        val settings = File(root, "runtime.json")
        settings.writeText(buildJsonObject {
            put("loader", File(runtime, "engine-loader.cjs").path)
            put("bundle", File(runtime, "server.js").path)
            put("publicPeers", false)
            put("trackers", config.json["trackers"] ?: JsonArray(emptyList()))
        }.toString())
        process = ProcessBuilder(node, File(runtime, "backend.cjs").path, settings.path, root.path, "--prepared", "0", "reference")
            .directory(root).redirectErrorStream(true).redirectOutput(File(root, "process.log")).start()
        try {
            val published = File(root, "endpoint.json")
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
            while (!published.isFile) {
                check(process.isAlive && System.nanoTime() < deadline) { "reference_backend_start_failed" }
                Thread.sleep(25)
            }
            val endpoints = Json.parseToJsonElement(published.readText()).jsonObject
            endpoint = if (streaming) endpoints else {
                val body = buildJsonObject {
                    put("hash", config.value("hash"))
                    put("fileIndex", 0)
                }.toString()
                OkHttpClient().newCall(
                    Request.Builder().url(endpoints.getValue("open").jsonPrimitive.content).post(body.toRequestBody()).build(),
                ).execute().use { response ->
                    check(response.isSuccessful) { "reference_backend_open_failed" }
                    Json.parseToJsonElement(response.body.string()).jsonObject
                }
            }
            // The player waits for "release" before its first frame unless the mode starts directly.
            val command = listOf(node, File(resources, "reference-player/player.cjs").path) + if (direct) emptyList() else listOf("--hold")
            player = ProcessBuilder(command).directory(root).redirectError(File(root, "player.log")).start()
        } catch (failure: Throwable) {
            process.destroyForcibly()
            throw failure
        }
    }

    /**
     * The run directory stays for its logs. Closing the runtime's input lets it clean up and exit.
     */
    fun close() {
        runCatching { player.outputStream.close() }
        if (!player.waitFor(2, TimeUnit.SECONDS)) player.destroyForcibly()
        runCatching { process.outputStream.close() }
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
