package org.example.aurora.player

import java.net.URI
import java.util.Locale
import org.example.aurora.addons.Subtitle

fun mergeSubtitles(embedded: List<Subtitle>, external: List<Subtitle>): List<Subtitle> =
    (embedded + external)
        .distinctBy { it.url to it.lang }
        .sortedBy {
            // sortedBy is stable, so default-locale matches move first and the rest keep their
            // order; distinctBy keeps the first copy, so embedded entries beat external ones.
            if (subtitleLanguage(it.lang).substringBefore('-') == Locale.getDefault().language) 0 else 1
        }
        .take(200)

fun subtitleLanguage(lang: String): String {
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
    // A file name with no extension is treated as SubRip.
    return when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "srt", "" -> "application/x-subrip"
        "vtt" -> "text/vtt"
        "ass", "ssa" -> "text/x-ssa"
        else -> null
    }
}
