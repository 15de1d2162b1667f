/*
 * Collects external subtitles from enabled addons, then normalizes, labels and types them. find
 * asks each addon concurrently, turns a failed fetch into an empty list, keeps only cues whose URL
 * passes the client policy and whose format is known, and hands them to mergeSubtitles. The
 * language helpers map three-letter codes to short tags that labels and sorting share.
 */
package org.example.aurora.player

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Subtitle
import org.example.aurora.addons.Video
import org.example.aurora.addons.isolated
import java.net.URI
import java.util.Locale

/** Fetches external cues concurrently; one failed provider never discards the others. */
class SubtitleResolver(private val client: AddonClient) {
    suspend fun find(addons: List<Addon>, meta: Meta, video: Video?): List<Subtitle> = supervisorScope {
        val id = video?.id ?: meta.id
        // The IMDb id is used only if it matches tt plus digits. Movies use it as is. Other types
        // need a season and an episode, giving for example "tt123:1:2"; without both it is null.
        val imdb = meta.imdb_id?.takeIf { it.matches(Regex("tt[0-9]+")) }?.let {
            if (meta.type == "movie") it else if (video?.season != null && video.episode != null) "$it:${video.season}:${video.episode}" else null
        }
        // The video or meta id is tried before the IMDb id. Addons whose manifest supports neither
        // id are skipped without a request.
        addons.filter { it.enabled }.mapNotNull { addon ->
            listOfNotNull(id, imdb).distinct().firstOrNull { addon.manifest.supports("subtitles", meta.type, it) }
                ?.let { itemId -> async { isolated { client.subtitles(addon, meta.type, itemId, emptyMap()) } } }
        }.awaitAll().flatMap { it.getOrElse { emptyList() } }
            // Keep only subtitles whose URL passes the client policy and whose MIME type is known.
            .filter { runCatching { client.policy.validate(it.url) }.isSuccess && subtitleMimeType(it) != null }
            .let { mergeSubtitles(emptyList(), it) }
    }
}

fun mergeSubtitles(embedded: List<Subtitle>, external: List<Subtitle>): List<Subtitle> =
    (embedded + external)
        .distinctBy { it.url to it.lang }
        .sortedBy {
            // sortedBy is stable, so default-language cues come first and each group keeps its
            // input order.
            if (subtitleLanguage(it.lang).substringBefore('-') == Locale.getDefault().language) 0 else 1
        }
        .take(200)

fun subtitleLanguage(lang: String): String {
    // "POB" becomes "pob" and maps to "pt-BR". Unlisted tags such as "pt_br" are returned as
    // "pt-br".
    val tag = lang.trim().replace('_', '-').lowercase(Locale.ROOT)
    return when (tag) {
        "por" -> "pt"
        "pob" -> "pt-BR"
        "eng" -> "en"
        "spa" -> "es"
        "fra", "fre" -> "fr"
        "deu", "ger" -> "de"
        "pol" -> "pl"
        "rus" -> "ru"
        else -> tag.ifBlank { "und" }
    }
}

fun subtitleLanguageLabel(language: String): String =
    if (subtitleLanguage(language) == "und") "Idioma não identificado"
    else Locale.forLanguageTag(subtitleLanguage(language))
            .getDisplayName(Locale.getDefault())

fun subtitleLabel(subtitle: Subtitle): String = subtitleLanguageLabel(subtitle.lang)

fun subtitleMimeType(subtitle: Subtitle): String? {
    val path = subtitle.subtitleFileName?.takeIf { it.isNotBlank() }
        ?: runCatching { URI(subtitle.url).path.substringAfterLast('/') }.getOrDefault("")
    // A file with no extension, or a URL that cannot be parsed (empty path), is treated as SubRip.
    // For example, "a.VTT" gives text/vtt.
    return when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "srt", "" -> "application/x-subrip"
        "vtt" -> "text/vtt"
        "ass", "ssa" -> "text/x-ssa"
        else -> null
    }
}
