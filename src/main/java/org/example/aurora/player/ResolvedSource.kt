/*
 * Models how a source resolved for playback: a direct URL or torrent request with subtitles, an
 * external URL, or unsupported.
 */
package org.example.aurora.player

import org.example.aurora.addons.Subtitle

sealed interface ResolvedSource {
    data class Direct(val url: String, val subtitles: List<Subtitle>) : ResolvedSource
    data class Torrent(
        val request: TorrentRequest,
        val subtitles: List<Subtitle>,
    ) : ResolvedSource
    data class External(val url: String) : ResolvedSource
    data object Unsupported : ResolvedSource
}
