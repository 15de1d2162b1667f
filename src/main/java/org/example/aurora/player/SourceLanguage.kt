package org.example.aurora.player

import java.util.Locale

import kotlinx.serialization.json.JsonPrimitive

import org.example.aurora.addons.Stream

/** Reduces a language tag to its two-letter code where an alias is known. */
fun canonicalAudioLanguage(value: String?): String? =
    originalAudioLanguage(value?.replace('_', '-'))
        ?.substringBefore('-')?.let { languageAliases[it] ?: it }

/**
 * Higher = better. Privilege an explicit native audio/flag label without discarding normal
 * English-only sources when the addon does not describe their language.
 */
fun sourceLanguageRank(stream: Stream, originalLanguage: String?): Int {
    // Without a known original language every source ranks equally.
    val original = canonicalAudioLanguage(originalLanguage) ?: return 1
    val text = listOfNotNull(
        stream.title,
        stream.description,
        (stream.behaviorHints?.get("filename") as? JsonPrimitive)?.content
    ).joinToString(" ")
    // The keys of languageLabels whose flag appears anywhere in the title, description or
    // filename.
    val advertised = languageLabels.filterValues { flags -> flags.any { flag -> text.contains(flag) } }.keys
    return when {
        advertised.contains(original) -> 2
        // Foreign-only labels rank below unlabelled sources, unless the text also advertises multi
        // or dual audio.
        advertised.isNotEmpty() && !Regex("""(?i)\b(?:multi|dual)[ ._-]*(?:audio)?\b""").containsMatchIn(text) -> 0
        else -> 1
    }
}

/** Do not reject unknown containers, but do not replace foreign audio with a verified single English track. */
fun missingOriginalAudio(original: String?, supportedLanguages: List<String>): Boolean {
    val wanted = canonicalAudioLanguage(original) ?: return false
    // An empty list means the container's languages are unknown.
    if (supportedLanguages.isEmpty()) return false
    val actual = supportedLanguages.map(::canonicalAudioLanguage)
    // True only when every listed track is recognised and none matches; one unrecognised tag keeps
    // the source.
    return actual.none { it == null || it == wanted }
}

private val languageAliases: Map<String, String> by lazy {
    val pairs = Locale.getISOLanguages().associateBy { code -> Locale.forLanguageTag(code).isO3Language }
    // Maps ISO 639-2 codes such as "deu" to "de"; the extra pairs cover bibliographic variants.
    pairs + mapOf("fre" to "fr", "ger" to "de", "dut" to "nl", "cze" to "cs", "chi" to "zh", "rum" to "ro", "gre" to "el")
}

/**
 * Keys must match canonicalAudioLanguage output, or rank 2 is unreachable.
 */
private val languageLabels = mapOf(
    "en" to listOf("🇬🇧", "🇺🇸"),
    "pt" to listOf("🇵🇹", "🇧🇷"),
    "es" to listOf("🇪🇸", "🇲🇽"),
    "pl" to listOf("🇵🇱"),
    "ru" to listOf("🇷🇺"),
    "it" to listOf("🇮🇹"),
    "fr" to listOf("🇫🇷"),
    "de" to listOf("🇩🇪"),
    "nl" to listOf("🇳🇱"),
    "cs" to listOf("🇨🇿"),
    "uk" to listOf("🇺🇦"),
    "ja" to listOf("🇯🇵"),
    "ko" to listOf("🇰🇷"),
    "zh" to listOf("🇨🇳"),
    "tr" to listOf("🇹🇷"),
    "sv" to listOf("🇸🇪"),
    "no" to listOf("🇳🇴"),
    "da" to listOf("🇩🇰"),
    "fi" to listOf("🇫🇮")
)
