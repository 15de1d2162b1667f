/*
 * Lenient JSON decoding setup, plus helpers for ordering a Meta's seasons and picking a country
 * code.
 */
package org.example.aurora.addons

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale

/**
 * Unknown keys are ignored, and absent nullable fields decode as null.
 */
internal val protocolJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * An object without a name key throws via !!, and any other element must be a primitive.
 */
internal fun JsonElement.resourceName(): String =
    if (this is JsonObject) this["name"]!!.jsonPrimitive.content else jsonPrimitive.content

/**
 * Counts brackets outside string literals, honoring backslash escapes, and throws
 * IllegalArgumentException once nesting passes 48.
 */
internal fun validateJsonDepth(text: String) {
    var depth = 0; var quoted = false; var escaped = false
    for (char in text) {
        if (quoted) {
            if (escaped) escaped = false
            else if (char == '\\') escaped = true
            else if (char == '"') quoted = false
            continue
        }
        when (char) {
            '"' -> quoted = true
            '{', '[' -> { depth++; require(depth <= 48) }
            '}', ']' -> depth--
        }
    }
}

fun Meta.orderedSeasons(): List<Int> =
    (seasons + videos.mapNotNull { it.season })
        .filter { it >= 0 }.distinct().sortedWith(compareBy<Int> { it == 0 }.thenBy { it })

fun Meta.initialSeason(requested: Int? = null): Int? = requested ?: orderedSeasons().firstOrNull()

fun cinemaCountry(locale: Locale = Locale.getDefault()): String {
    val country = locale.country.uppercase(Locale.ROOT)
    // Unrecognised or empty codes fall back to PT.
    return if (country in Locale.getISOCountries()) country else "PT"
}
