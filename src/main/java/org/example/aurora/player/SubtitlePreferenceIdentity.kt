package org.example.aurora.player

import java.security.MessageDigest
import java.util.Locale

/** Lowercase language tag whose primary subtag is reduced to its two-letter form where one exists. */
internal fun canonicalSubtitleTag(language: String?): String {
    val tag = subtitleLanguage(language.orEmpty()).lowercase(Locale.ROOT)
    val primary = tag.substringBefore('-')
    // Convert common ISO-639-2 tags to their two-letter form without platform-dependent region normalization.
    val canonicalPrimary = Locale.getISOLanguages().firstOrNull {
        // Only a three-letter primary can match an ISO3 code, so "por-BR" becomes "pt-br" and
        // two-letter or unknown primaries pass through. isO3Language throws when a locale has no
        // three-letter code, so such entries count as no match.
        runCatching { Locale.forLanguageTag(it).isO3Language == primary }.getOrDefault(false)
    } ?: primary
    // Everything after the first hyphen is kept, so a tag with no hyphen gets no suffix.
    val region = tag.substringAfter('-', "").let { if (it.isBlank()) "" else "-$it" }
    return "$canonicalPrimary$region"
}

/**
 * SHA-256 hex key built from the canonical language and the per-language ordinal only; no subtitle
 * URL or source identifier is part of it.
 */
internal fun embeddedSubtitleFingerprint(language: String?, ordinal: Int): String {
    require(ordinal >= 0)
    // The "embedded" and "v2" lines are part of the hashed input, so changing either yields a
    // different key for every language and ordinal.
    val input = "embedded\nv2\n${canonicalSubtitleTag(language)}\n$ordinal"
    return MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

internal fun portugueseSubtitleRank(language: String?): Int = when (subtitleLanguage(language.orEmpty()).lowercase(Locale.ROOT)) {
    // Lower ranks sort first: European, then plain, then Brazilian Portuguese.
    "pt-pt" -> 0
    "pt" -> 1
    "pt-br" -> 2
    else -> 3
}
