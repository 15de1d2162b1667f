/*
 * Holds the user's subtitle style and turns timed text into a positioned ASS script.
 * `parseTextSubtitles` extracts cues, and `styledSubtitle` clamps the style and places each cue on
 * a 1920×1080 canvas. It also provides helpers that fingerprint an external subtitle and normalise
 * a language code.
 */
package org.example.aurora.desktop

import java.security.MessageDigest
import java.util.Locale
import org.example.aurora.addons.Subtitle
import org.example.aurora.player.subtitleLanguage

internal data class SubtitlePresentation(
    val background: Boolean = false,
    val size: Int = 100,
    val horizontal: Int = 0,
    val vertical: Int = 0,
) {
    /**
     * Clamps the values to the ranges `styledSubtitle` relies on; size is a percentage of the base
     * font size.
     */
    fun bounded() = copy(
        size = size.coerceIn(60, 180),
        horizontal = horizontal.coerceIn(-6, 6),
        vertical = vertical.coerceIn(-1, 14),
    )
}

/**
 * Produces 64 lowercase hex characters from the subtitle's id and URL.
 */
fun externalSubtitleFingerprint(sub: Subtitle): String =
    MessageDigest.getInstance("SHA-256")
        .digest("external\n${sub.id}\n${sub.url}".toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * When a two-letter ISO language has this three-letter form, returns that language instead, so
 * "por" becomes "pt". Any other code is returned as it is.
 */
fun subtitleFamily(language: String): String {
    val code = subtitleLanguage(language).substringBefore('-')
    return Locale.getISOLanguages().firstOrNull { iso ->
        runCatching { Locale.forLanguageTag(iso).isO3Language == code }.getOrDefault(false)
    } ?: code
}

internal fun parseTextSubtitles(text: String): List<SubtitleCue> {
    // Matches timing lines with optional hours, a comma or dot before the milliseconds, and the
    // trailing newline.
    val regex = Regex("(?m)^(?:(\\d+):)?(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{2}):(\\d{2})[,.](\\d{3})[^\\n]*\\n")
    val normalized = text.replace("\r", "").trimStart('\uFEFF')
    return regex.findAll(normalized).map { match ->
        fun timestamp(i: Int) = ((match.groupValues[i].toLongOrNull() ?: 0) * 3_600 +
            match.groupValues[i + 1].toLong() * 60 +
            match.groupValues[i + 2].toLong()) * 1_000 +
            match.groupValues[i + 3].toLong()
        // The cue text runs from the end of the timing line up to the next blank line.
        val tail = normalized.substring(match.range.last + 1).substringBefore("\n\n")
        SubtitleCue(timestamp(1), timestamp(5), tail
            .replace(Regex("<[^>]*>"), "")
            .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">"))
    }.filter { it.end > it.start && it.text.isNotBlank() }.take(20_000).toList()
}

internal fun styledSubtitle(cues: List<SubtitleCue>, style: SubtitlePresentation): String {
    val s = style.bounded()
    // Each horizontal step moves the cue 5% of the width; 2 gives 1920 × 0.6 = 1152.
    val x = (1920 * (0.5 + s.horizontal * 0.05)).toInt()
    // Higher vertical values raise the cue; 14 gives 1080 × 0.22 ≈ 237, and −1 gives 1047.
    val y = (1080 * (0.92 - s.vertical * 0.05).coerceIn(0.15, 0.98)).toInt()
    // ASS uses centiseconds, so 3,723,456 ms becomes "1:02:03.45".
    fun time(ms: Long) = "%d:%02d:%02d.%02d".format(Locale.ROOT, ms / 3_600_000, ms / 60_000 % 60, ms / 1_000 % 60, ms % 1_000 / 10)
    val events = cues.joinToString("\n") { cue ->
        // Neutralise characters that ASS treats as override tags or escapes.
        "Dialogue: 0,${time(cue.start)},${time(cue.end)},Default,,0,0,0,,{\\pos($x,$y)}" +
            cue.text.replace("\\", "＼").replace("{", "(").replace("}", ")").replace("\n", "\\N")
    }
    return buildString {
        appendLine("[Script Info]")
        appendLine("ScriptType: v4.00+")
        appendLine("PlayResX: 1920")
        appendLine("PlayResY: 1080")
        appendLine("WrapStyle: 0")
        appendLine("[V4+ Styles]")
        appendLine("Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding")
        // Base font size 48 is scaled by size, so 150 gives 72. With a background, BorderStyle 3
        // draws an opaque box; otherwise BorderStyle 1 draws an outline.
        appendLine("Style: Default,Arial,${48 * s.size / 100},&H00FFFFFF,&H00FFFFFF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,${if (s.background) 3 else 1},${if (s.background) 5 else 2},0,2,30,30,30,1")
        appendLine("[Events]")
        appendLine("Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text")
        append(events)
    }
}
