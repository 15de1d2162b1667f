/*
 * Reads a stream's size in bytes. A numeric videoSize hint is preferred; otherwise title,
 * description and name are scanned for labelled sizes. The largest labelled size wins, and any
 * unusable match makes the whole result null.
 */
package org.example.aurora.player

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

import kotlinx.serialization.json.JsonPrimitive

import org.example.aurora.addons.Stream

/** Convert only explicit human sizes. */
private val labelledSize =
    Regex("""(?<![\w.,+\-])([0-9]+(?:[.,][0-9]+)?)\s*(TiB|TB|GiB|GB|MiB|MB|KiB|KB|B)\b""", RegexOption.IGNORE_CASE)

fun declaredSourceSize(stream: Stream): Long? {
    stream.behaviorHints?.get("videoSize")?.let { structured ->
        val text = (structured as? JsonPrimitive)?.content ?: return null
        // Once videoSize is present the text is never scanned, and a non-primitive, fractional,
        // non-positive or overflowing value gives null.
        return runCatching { BigDecimal(text).longValueExact().takeIf { it > 0L } }.getOrNull()
    }
    val text = listOfNotNull(stream.title, stream.description, stream.name)
    val matches = text.flatMap { labelledSize.findAll(it).toList() }
    if (matches.isEmpty()) return null
    return matches.map { match ->
        // A number with exactly three fractional digits is ambiguous, so no size is reported at all.
        if (match.groupValues[1].contains(Regex("[.,][0-9]{3}$"))) return null
        val multiplier = when (match.groupValues[2].uppercase(Locale.ROOT)) {
            "KIB" -> 1L shl 10
            "MIB" -> 1L shl 20
            "GIB" -> 1L shl 30
            "TIB" -> 1L shl 40
            "KB" -> 1_000L
            "MB" -> 1_000_000L
            "GB" -> 1_000_000_000L
            "TB" -> 1_000_000_000_000L
            else -> 1L
        }
        runCatching {
            // Decimal commas become points and results round up, so 1,5 GB gives 1 500 000 000 and
            // 700 MiB gives 734 003 200.
            BigDecimal(match.groupValues[1].replace(',', '.'))
                .multiply(BigDecimal(multiplier))
                .setScale(0, RoundingMode.CEILING)
                .longValueExact()
                .takeIf { it > 0L }
        }.getOrNull() ?: return null
    }.maxOrNull()
}
