/*
 * Ranks the sources and track sets offered for a download. `portuguese` tests a language tag.
 * `downloadTrackScore` rates the tracks found in a download against the original language.
 * `downloadCandidates` keeps torrents and direct non-manifest links, orders them through
 * `qualitySources`, and, unless managed, appends the unrated ones. It then filters by quality
 * label, removes duplicate sources and caps the list at nine.
 */
package org.example.aurora.downloads

import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.StartupRejected
import org.example.aurora.player.canonicalAudioLanguage
import org.example.aurora.player.qualitySources
import org.example.aurora.player.requireStartupAudio
import org.example.aurora.player.sourceQuality
import org.example.aurora.player.subtitleLanguage

/** Whether a language tag names Portuguese. */
fun portuguese(lang: String?): Boolean {
    if (lang == null) return false
    // Underscores become hyphens first, and lowercasing makes every comparison below
    // case-insensitive.
    val lower = subtitleLanguage(lang.replace('_', '-')).lowercase()
    return lower == "pt" || lower.startsWith("pt-") || lower == "pob" || lower == "por"
}

/** Scores tracks: rejected audio gives -1, a confirmed original-language track adds 2, PT text adds 1. */
internal fun downloadTrackScore(
    original: String?,
    tracks: DownloadTracks?,
): Int {
    // A missing track list and rejected audio both score -1, below every accepted score (0 to 3).
    if (tracks == null) return -1
    try {
        requireStartupAudio(original, tracks.audio)
    } catch (_: StartupRejected) {
        return -1
    }
    val wanted = canonicalAudioLanguage(original)
    // With no canonical original language, the audio bonus never applies; e.g. a matching audio
    // track plus Portuguese text scores 3.
    val audio = wanted != null && tracks.audio.any { canonicalAudioLanguage(it) == wanted }
    return (if (audio) 2 else 0) + if (tracks.portugueseText) 1 else 0
}

/**
 * Unless quality is "auto", unrated sources fall out of the final filter because their label is
 * null. `distinctBy` keeps the first occurrence, so quality order wins.
 */
internal fun downloadCandidates(
    choices: List<SourceChoice>,
    original: String?,
    quality: String,
    managed: Boolean = false,
): List<SourceChoice> =
    (
        choices.filter {
            // HLS and DASH manifest URLs are dropped, even when followed by a query or fragment.
            it.source is ResolvedSource.Torrent || (
                it.source is ResolvedSource.Direct &&
                    !Regex("(?i)\\.(m3u8|mpd)(?:[?#]|$)").containsMatchIn(it.source.url)
            )
        }.let { playable ->
            qualitySources(playable, original).flatMap { it.candidates } +
                if (managed) {
                    emptyList()
                } else {
                    playable.filter { sourceQuality(it.stream) == null }
                }
        }
    ).filter { quality == "auto" || sourceQuality(it.stream)?.label == quality }.distinctBy { it.source }.take(9)
