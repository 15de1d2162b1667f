/*
 * Turns IPTV sources into IptvChannel lists, either from M3U text or from an Xtream-style
 * player_api JSON reply. readIptvText reads a size-capped body for parseM3u. xtreamRequest builds
 * the request URLs, and their JSON goes to xtreamAuthenticated and parseXtreamChannels. Channel
 * and logo addresses are checked with iptvUrl, and a channel's id is the SHA-256 hex of its final
 * URL, so repeated URLs collapse to one id. Both parsers stop at 20000 channels and throw when
 * nothing usable remains.
 */
package org.example.aurora.iptv

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal const val IPTV_MAX_BYTES = 12 * 1024 * 1024

/**
 * Trims the input and rejects anything that is not parseable http/https or that carries a user
 * name or password in the authority.
 */
internal fun iptvUrl(value: String): HttpUrl {
    val url = value.trim().toHttpUrlOrNull()
    if (url == null || url.scheme !in setOf("http", "https") || url.username.isNotEmpty() || url.password.isNotEmpty()) {
        throw IllegalArgumentException("Usa um endereço HTTP ou HTTPS válido, sem utilizador ou palavra-passe antes do domínio.")
    }
    return url
}

/**
 * Produces 64 lowercase hex characters from the UTF-8 bytes, so the same URL string always yields
 * the same id.
 */
internal fun iptvId(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

internal fun InputStream.readIptvText(): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so the buffer never passes the cap: with 12582900 bytes held, a
        // 100-byte read gives 12583000 > 12582912 and throws.
        if (output.size() + read > IPTV_MAX_BYTES) {
            throw IllegalArgumentException("A lista é demasiado grande (máximo 12 MB).")
        }
        output.write(buffer, 0, read)
    }
    return output.toString(Charsets.UTF_8.name()).removePrefix("\uFEFF")
}

internal fun parseM3u(text: String, base: String? = null): List<IptvChannel> {
    // Re-checks the size for text that did not come through readIptvText, counting UTF-8 bytes
    // rather than characters.
    if (text.toByteArray().size > IPTV_MAX_BYTES) throw IllegalArgumentException("A lista é demasiado grande.")
    if (!text.trimStart('\uFEFF', ' ', '\r', '\n').startsWith("#EXTM3U")) {
        throw IllegalArgumentException("Este ficheiro não é uma lista M3U.")
    }
    // A single #EXT-X- line marks an HLS media playlist, and the whole text is rejected.
    if (text.lineSequence().any { it.startsWith("#EXT-X-") }) {
        throw IllegalArgumentException("Este endereço é um vídeo HLS. Introduz uma lista de canais M3U.")
    }

    // A malformed base throws instead of being ignored.
    val origin = base?.let(::iptvUrl)
    // Keyed by id in insertion order, so a repeated URL replaces the earlier channel's data but
    // keeps its first position.
    val channels = linkedMapOf<String, IptvChannel>()
    var info = ""
    var group = ""
    val attr = Regex("""([\w-]+)="([^"]*)"""")
    for (raw in text.lineSequence()) {
        val line = raw.trim()
        when {
            // Clearing the group here makes an #EXTGRP apply only to the entry that follows it.
            line.startsWith("#EXTINF:") -> { info = line; group = "" }
            line.startsWith("#EXTGRP:") -> group = line.substringAfter(':').take(120)
            line.isBlank() || line.startsWith('#') -> Unit
            else -> {
                val fields = attr.findAll(info).associate { it.groupValues[1] to it.groupValues[2] }
                // Absolute URLs are used as they are; relative ones resolve against the base, and
                // without a base they are dropped.
                val resolved = line.toHttpUrlOrNull() ?: origin?.resolve(line)
                val url = resolved?.toString()?.let { runCatching { iptvUrl(it).toString() }.getOrNull() }
                // The title follows the first comma that is not inside a quoted attribute value.
                var quoted = false
                val comma = info.indexOfFirst { ch ->
                    if (ch == '"') quoted = !quoted
                    ch == ',' && !quoted
                }
                // For #EXTINF:-1 tvg-name="A, B",News the quoted comma is skipped and the title is
                // News.
                val title = if (comma >= 0) info.substring(comma + 1).trim() else ""
                // URL lines with no preceding #EXTINF are skipped, but the reset below still runs.
                if (url != null && info.isNotEmpty()) {
                    val id = iptvId(url)
                    channels[id] = IptvChannel(
                        id = id,
                        name = title.ifBlank { fields["tvg-name"].orEmpty() }.ifBlank { "Canal ${channels.size + 1}" }.take(200),
                        url = url,
                        group = fields["group-title"].orEmpty().ifBlank { group }.ifBlank { "Outros" }.take(120),
                        logo = fields["tvg-logo"]?.let { runCatching { iptvUrl(it).toString() }.getOrNull() },
                    )
                    // Checked after inserting, so the 20001st distinct channel triggers it.
                    if (channels.size > 20000) throw IllegalArgumentException("A lista excede 20 000 canais.")
                }
                info = ""; group = ""
            }
        }
    }
    if (channels.isEmpty()) throw IllegalArgumentException("Não foram encontrados canais compatíveis nesta lista.")
    return channels.values.toList()
}

/**
 * Yields address/player_api.php?username=…&password=…[&action=…], appending to any existing path.
 */
internal fun IptvPlaylist.xtreamRequest(action: String? = null): HttpUrl {
    val base = iptvUrl(address)
    if (base.query != null || base.fragment != null) {
        throw IllegalArgumentException("Introduz apenas o endereço do servidor, sem parâmetros.")
    }
    return base.newBuilder().addPathSegment("player_api.php")
        .addQueryParameter("username", username).addQueryParameter("password", password)
        .apply { action?.let { addQueryParameter("action", it) } }
        .build()
}

/**
 * False unless user_info is an object whose auth is "1" and whose status is Active, compared
 * case-insensitively.
 */
internal fun JsonElement.xtreamAuthenticated(): Boolean {
    val user = (this as? JsonObject)?.get("user_info") as? JsonObject ?: return false
    return user["auth"]?.jsonPrimitive?.content == "1" &&
        user["status"]?.jsonPrimitive?.content.equals("Active", ignoreCase = true)
}

internal fun parseXtreamChannels(streams: JsonElement, categories: JsonElement, list: IptvPlaylist): List<IptvChannel> {
    // Maps category_id to name; a non-array reply gives an empty map, so every channel falls back
    // to Outros.
    val groups = ((categories as? JsonArray).orEmpty()).mapNotNull { item ->
        val obj = item as? JsonObject ?: return@mapNotNull null
        val id = obj["category_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
        id to (obj["category_name"]?.jsonPrimitive?.contentOrNull.orEmpty()).take(120)
    }.toMap()
    val array = streams as? JsonArray ?: throw IllegalStateException("O servidor não devolveu uma lista de canais.")
    // The cap applies to the raw array, before invalid entries are filtered out.
    if (array.size > 20000) throw IllegalArgumentException("A lista excede 20 000 canais.")
    return array.mapNotNull { item ->
        val obj = item as? JsonObject ?: return@mapNotNull null
        // Only 1 to 20 digit ids are accepted, so only digits enter the stream path.
        val streamId = obj["stream_id"]?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.matches(Regex("""[0-9]{1,20}""")) } ?: return@mapNotNull null
        // Builds address/live/username/password/ID.m3u8; distinctBy below keeps the first channel
        // for each id.
        val url = iptvUrl(list.address).newBuilder().addPathSegment("live").addPathSegment(list.username)
            .addPathSegment(list.password).addPathSegment("$streamId.m3u8").build().toString()
        val id = iptvId(url)
        IptvChannel(
            id = id,
            name = (obj["name"]?.jsonPrimitive?.contentOrNull.orEmpty()).ifBlank { "Canal $streamId" }.take(200),
            url = url,
            group = obj["category_id"]?.jsonPrimitive?.contentOrNull
                ?.let(groups::get)
                .orEmpty()
                .ifBlank { "Outros" },
            logo = obj["stream_icon"]?.jsonPrimitive?.contentOrNull
                ?.let { runCatching { iptvUrl(it).toString() }.getOrNull() },
        )
    }.distinctBy { it.id }
        .also { if (it.isEmpty()) throw IllegalArgumentException("Esta conta não tem canais em direto disponíveis.") }
}
