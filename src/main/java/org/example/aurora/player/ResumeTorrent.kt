/*
 * Saves a torrent playback choice in serializable form and rebuilds it later. capture turns a
 * SourceChoice with a torrent source into a ResumeTorrent, writing hash, file index, subtitles and
 * trackers into a copied Stream. choice reverses this.
 */
package org.example.aurora.player

import kotlinx.serialization.Serializable
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Stream
import org.example.aurora.addons.Video

/**
 * Enough to rebuild a torrent [SourceChoice] later.
 */
@Serializable
data class ResumeTorrent(
    val addonUrl: String,
    val stream: Stream,
    val video: Video? = null,
    val audioLanguage: String? = null,
    val imdbId: String? = null,
) {
    /**
     * Keeps the meta's own imdb_id when none was stored.
     */
    fun restoreTitle(meta: Meta): Meta = meta.copy(imdb_id = imdbId ?: meta.imdb_id)

    fun choice(addons: List<Addon>): SourceChoice? {
        // Gives null when no addon with the saved URL exists or that addon is disabled.
        val addon = addons.firstOrNull { it.url == addonUrl && it.enabled } ?: return null
        val request = TorrentRequest.from(stream) ?: return null
        // A request without a file index cannot be resumed, so null is returned.
        request.fileIndex ?: return null
        return SourceChoice(
            addon = addon,
            stream = stream,
            source = ResolvedSource.Torrent(request, stream.subtitles),
            audioLanguage = audioLanguage,
        )
    }

    companion object {
        fun capture(
            choice: SourceChoice,
            video: Video?,
            fileIndex: Int? = null,
            imdbId: String? = null,
        ): ResumeTorrent? {
            val torrent = choice.source as? ResolvedSource.Torrent ?: return null
            // An explicit fileIndex wins over the request's: passing null with request index 3
            // stores 3.
            val resolvedIndex = fileIndex ?: torrent.request.fileIndex ?: return null
            if (resolvedIndex < 0) return null
            // Trackers are stored as "tracker:"-prefixed entries in sources, and title and
            // description are cleared.
            return ResumeTorrent(
                addonUrl = choice.addon.url,
                stream = choice.stream.copy(
                    title = null,
                    description = null,
                    infoHash = torrent.request.hash,
                    fileIdx = resolvedIndex,
                    subtitles = torrent.subtitles,
                    sources = torrent.request.trackers.map { "tracker:$it" },
                ),
                video = video,
                audioLanguage = choice.audioLanguage,
                imdbId = imdbId,
            )
        }
    }
}
