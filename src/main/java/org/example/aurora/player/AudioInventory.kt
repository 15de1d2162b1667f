/*
 * Prepares and reads the JSON that records which audio languages torrent files carry. Raw language
 * tags are normalised first, so both directions compare the same canonical codes. One path builds
 * a payload for a torrent file whose languages were observed, meant for the shared observation
 * queue. The other path turns server rows back into dubbed SourceChoice entries. A last helper
 * decides whether the requested or original audio is absent from a stream's tracks.
 */
package org.example.aurora.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Stream

/**
 * A single process-wide queue runs on the IO dispatcher; SupervisorJob keeps one failing child
 * from cancelling the rest.
 */
internal val audioObservationQueue = AudioObservationQueue(CoroutineScope(SupervisorJob() + Dispatchers.IO))

// Normalises raw language tags to "base" or "base-region", skipping undetermined/multiple/no-language codes.
internal fun observedAudioLanguages(values: List<String>): List<String> = buildList {
    for (value in values) {
        val raw = value.replace('_', '-')
        val language = canonicalAudioLanguage(raw) ?: continue
        // Undetermined, multiple and no-language codes are dropped, as is anything not two or
        // three lowercase letters.
        if (language in listOf("und", "mul", "zxx") || !Regex("[a-z]{2,3}").matches(language)) continue
        // Without a hyphen substringAfter yields "", which fails the two-letter check, so only the
        // base language is kept; for "pt_BR", if the base canonicalises to "pt", the result is
        // "pt-br".
        val region = raw.substringAfter('-', "").lowercase().takeIf { Regex("[a-z]{2}").matches(it) }
        add(if (region == null) language else "$language-$region")
    }
}.distinct().sorted().take(64)

/**
 * Returns null unless the source is a torrent, file[0] is an integer index, file[2] is a positive
 * byte count, the quality is known and at least one valid language was observed; file[1], the
 * name, may be absent.
 */
internal fun audioInventoryPayload(titleId: String, title: String, original: String?, choice: SourceChoice, file: Array<String>, languages: List<String>): JsonObject? {
    val source = choice.source as? ResolvedSource.Torrent ?: return null
    val fileIndex = file.getOrNull(0)?.toIntOrNull() ?: return null
    val bytes = file.getOrNull(2)?.toLongOrNull()?.takeIf { it > 0L } ?: return null
    val quality = sourceQuality(choice.stream)?.label ?: return null
    val observed = observedAudioLanguages(languages).takeIf { it.isNotEmpty() } ?: return null
    return buildJsonObject {
        // Title and file name are truncated to 200 and 250 characters; the hash is lowercased to
        // match the 40-hex pattern that dubbedChoices requires.
        put("titleId", titleId); put("title", title.take(200)); put("originalLanguage", canonicalAudioLanguage(original).orEmpty())
        put("quality", quality); put("hash", source.request.hash.lowercase()); put("fileIndex", fileIndex)
        put("fileName", file.getOrElse(1) { "" }.take(250)); put("bytes", bytes)
        put("languages", JsonArray(observed.map(::JsonPrimitive)))
    }
}

// Rows without the requested language or failing validation are skipped.
internal fun dubbedChoices(data: JsonObject, addon: Addon, language: String = "pt"): List<SourceChoice> =
    data["sources"]?.jsonArray.orEmpty().mapNotNull { value ->
        runCatching {
            val row = value.jsonObject
            // Only rows listing the requested language survive; the early return skips the row
            // without raising an error.
            if (row.getValue("languages").jsonArray.none {
                    canonicalAudioLanguage(it.jsonPrimitive.content) == language
                }) return@mapNotNull null
            val hash = row.getValue("hash").jsonPrimitive.content; val file = row.getValue("file_index").jsonPrimitive.int; val bytes = row.getValue("bytes").jsonPrimitive.long
            // A missing key or a failed range check throws inside runCatching, so that row becomes
            // null and is dropped.
            require(hash.matches(Regex("[a-f0-9]{40}")) && file in 0..100_000 && bytes in 1..1_000_000_000_000); val quality = row.getValue("quality").jsonPrimitive.content
            val stream = Stream(quality, behaviorHints = buildJsonObject { put("videoSize", bytes); put("filename", row.getValue("file_name").jsonPrimitive.content) }, infoHash = hash, fileIdx = file)
            // The torrent request is built with no extra entries in either list, only the hash and
            // file index.
            SourceChoice(addon, stream, ResolvedSource.Torrent(TorrentRequest(hash, file, emptyList()), emptyList()), audioLanguage = language)
        }.getOrNull()
    }

/**
 * With no requested language the decision falls back to the original language; otherwise it is
 * true when no actual track canonicalises to the requested code.
 */
internal fun requestedAudioMissing(requested: String?, original: String?, actual: List<String>): Boolean = if (requested == null) missingOriginalAudio(original, actual)
else actual.none { canonicalAudioLanguage(it) == canonicalAudioLanguage(requested) }
